/*
 * Dialog listing each distinct sender address found in the device's SMS inbox. onCreate queries
 * the inbox content provider for the address column and collects every address once, in cursor
 * order. onCreateView shows the list in a RecyclerView through StringRecyclerViewAdapter, which
 * also receives this fragment, and uses the bank-number title when opened with REQUEST_BANK.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.adapters.StringRecyclerViewAdapter;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.util.ArrayList;

public class BankDialogFragment extends MyDialog {


    /**
     * Built in onCreate before any view exists; stays empty when the inbox has no rows.
     */
    private ArrayList<String> listItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listItems = new ArrayList<>();
        ContentResolver cr = mActivity.getContentResolver();
        Uri uri = Uri.parse("content://sms/inbox");
        Cursor c = cr.query(uri, new String[]{"address"}, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                int index = c.getColumnIndex("address");
                // The contains check removes duplicates while keeping first-seen order, so
                // addresses A, B, A give [A, B]. Each check scans the whole list.
                if (!listItems.contains(c.getString(index)))
                    listItems.add(c.getString(index));
            } while (c.moveToNext());
            // The cursor is closed in both branches once it is no longer read.
            c.close();
        } else {
            if (c != null)
                c.close();
            // Reached when the query returns null or no rows; the dialog still opens, with an
            // empty list.
            Toast.makeText(mActivity, "Нет СМС", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the dialog supplies the window the view is placed in.
        View view = inflater.inflate(R.layout.list_dialog_fragment, null, false);

        // 22: the dialog was opened to pick a bank number
        if (getTargetRequestCode() == AppContext.REQUEST_BANK) {
            TextView titleTextView = (TextView) view.findViewById(R.id.title_textView);
            titleTextView.setText(R.string.select_bank_number);
        }

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        StringRecyclerViewAdapter adapter = new StringRecyclerViewAdapter(listItems, this);
        recyclerView.setAdapter(adapter);
        // Done here because the dialog's content view is not yet set during onCreateView, and
        // window features must be requested before it is.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }
}
