/*
 * Offers three SuccessKey outcomes in an untitled list dialog and reports the chosen one to the
 * target fragment. onCreate builds the fixed list, onCreateView inflates the list layout, and
 * onActivityCreated attaches an adapter over that same list along with the click listener. A tap
 * dismisses the dialog and sends the key's id to the target with RESULT_OK.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.enums.SuccessKey;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.util.ArrayList;

public class SuccessKeyFragment extends MyDialog implements AdapterView.OnItemClickListener{

    public static final String EXTRA_KEY = "com.garlatro.homefinance.key";

    private ListView mMyList;
    private ArrayList<SuccessKey> listItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The insertion order here sets the row order, and onItemClick relies on it to map a
        // tapped position back to a key; for example, position 1 is NOT_SUCCESSFULLY.
        listItems = new ArrayList<>();
        listItems.add(SuccessKey.SUCCESSFULLY);
        listItems.add(SuccessKey.NOT_SUCCESSFULLY);
        listItems.add(SuccessKey.CANCEL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_ = inflater.inflate(R.layout.transaction_types_fragment, null, false);
        mMyList = (ListView)view_.findViewById(R.id.list);
        // The title feature has to be requested before the dialog's content is set, which is why
        // it is done here while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view_;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mMyList is assigned in onCreateView, which runs before this callback, so the list is
        // ready by the time the adapter is attached.
        SuccessKeyAdapter adapter = new SuccessKeyAdapter(listItems);
        mMyList.setAdapter(adapter);
        mMyList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        // The adapter wraps listItems itself, so the clicked position indexes this list directly.
        sendResult(listItems.get(position));
    }

    private void sendResult(SuccessKey type){
        if (getTargetFragment() == null) return;
        Intent intent = new Intent();
        // Only the key's id is sent, so the target has to map it back to a SuccessKey.
        intent.putExtra(EXTRA_KEY, type.getId());
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }


    /**
     * getView reuses a recycled row if one is given, otherwise it inflates the platform's simple
     * one-line row, then writes the key's localized name into text1.
     */
    private class SuccessKeyAdapter extends ArrayAdapter<SuccessKey> {

        SuccessKeyAdapter(ArrayList<SuccessKey> k){
            super(mActivity, android.R.layout.simple_list_item_1, k);
        }

        @Override
        public View getView(int position, View conType, ViewGroup parent) {
            if (conType == null) {
                conType = mActivity.getLayoutInflater().inflate(
                        android.R.layout.simple_list_item_1, null);
            }
            SuccessKey type = getItem(position);
            ((TextView) conType.findViewById(android.R.id.text1)).
                    setText(type.getName(getContext()));

            return conType;
        }
    }

}
