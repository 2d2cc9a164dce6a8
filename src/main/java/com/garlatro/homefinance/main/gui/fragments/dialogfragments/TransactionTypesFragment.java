/*
 * Shows a list of transaction types and returns the one tapped to the target fragment as its id.
 * Two argument flags, both true by default, control whether MONEY_TRANSFER is listed and which
 * label each row shows. onCreate builds the list, onCreateView inflates it without a title, and
 * onActivityCreated binds an adapter and click listener to the same list. A tap dismisses the
 * dialog and sends the type's id with RESULT_OK.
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
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.util.ArrayList;

public class TransactionTypesFragment extends MyDialog implements AdapterView.OnItemClickListener {

    public static final String EXTRA_TYPE = "com.garlatro.homefinance.type";

    private ListView mMyList;
    private ArrayList<TransactionType> listItems;
    private boolean mShowShortName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, since they are read without a null check. A missing key means
        // true: with no show_all entry the list is INCOME, EXPENSE, MONEY_TRANSFER, while false
        // leaves only the first two.
        boolean showAll = getArguments().getBoolean("com.garlatro.homefinance.show_all", true);
        mShowShortName = getArguments().getBoolean("com.garlatro.homefinance.show_short_name", true);
        listItems = new ArrayList<>();
        listItems.add(TransactionType.INCOME);
        listItems.add(TransactionType.EXPENSE);
        if (showAll) listItems.add(TransactionType.MONEY_TRANSFER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_ = inflater.inflate(R.layout.transaction_types_fragment, null, false);
        mMyList = (ListView)view_.findViewById(R.id.list);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view_;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TransactionTypeAdapter adapter = new TransactionTypeAdapter(listItems);
        mMyList.setAdapter(adapter);
        mMyList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes listItems directly, because the adapter is built over that same
        // list.
        dismiss();
        sendResult(listItems.get(position));
    }

    private void sendResult(TransactionType type){
        if (getTargetFragment() == null) return;
        Intent intent = new Intent();
        // Only the id is passed, so the receiver must map it back to a TransactionType.
        intent.putExtra(EXTRA_TYPE, type.getId());
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }


    /**
     * Rows are recycled when possible, otherwise the platform's one-line row is inflated. The text
     * shown depends on mShowShortName, read once in onCreate.
     */
    private class TransactionTypeAdapter extends ArrayAdapter<TransactionType> {

        TransactionTypeAdapter(ArrayList<TransactionType> transactions){
            super(mActivity, android.R.layout.simple_list_item_1, transactions);
        }

        @Override
        public View getView(int position, View conType, ViewGroup parent) {
            if (conType == null) {
                conType = mActivity.getLayoutInflater().inflate(
                        android.R.layout.simple_list_item_1, null);
            }
            TransactionType type = getItem(position);
            TextView contentTextView = (TextView) conType.findViewById(android.R.id.text1);
            // When mShowShortName is true the row uses getName with false; otherwise it uses
            // getSecondName.
            if (mShowShortName)
                contentTextView.setText(type.getName(getContext(), false));
            else
                contentTextView.setText(type.getSecondName(getContext()));

            return conType;
        }
    }

}
