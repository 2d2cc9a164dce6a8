/*
 * A dialog listing the distinct bodies of inbox SMS messages from one sender address, which is
 * passed to newInstance. onCreate runs the content provider query and collects the bodies before
 * onCreateView builds a RecyclerView over them. The list goes to a StringRecyclerViewAdapter
 * together with this fragment. Reading the SMS provider requires the READ_SMS permission to have
 * been granted.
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
import com.garlatro.homefinance.main.adapters.StringRecyclerViewAdapter;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.util.ArrayList;

public class SMSDialogFragment extends MyDialog
{
    private static final String EXTRA_BANK = "com.garlatro.homefinance.bank";
    /**
     * The list is filled once in onCreate, in the provider's default order because no sort order
     * is given.
     */
    private ArrayList<String> listItems;

    @SuppressWarnings("SameParameterValue")
    public static SMSDialogFragment newInstance(String address)
    {
        Bundle args = new Bundle();
        // The address is stored as a Serializable String and read back with getString under the
        // same key.
        args.putSerializable(EXTRA_BANK, address);
        SMSDialogFragment fragment = new SMSDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        listItems = new ArrayList<>();
        Bundle arg = getArguments();
        String bank = arg.getString(EXTRA_BANK);
        String[] fid = new String[]{bank};// кого выбираем

        ContentResolver cr = mActivity.getContentResolver();
        // Only the body column is requested, and rows must match the address exactly.
        Cursor cursor = cr.query(Uri.parse("content://sms/inbox"), new String[]{"body"}, "address = ?", fid, null);

        if (cursor != null && cursor.moveToFirst())
        {  // must check the result to prevent exception
            do
            {
                int idx = cursor.getColumnIndex("body");
                // Repeated bodies are skipped; two identical messages from the bank give one list
                // entry.
                if (!listItems.contains(cursor.getString(idx)))
                {
                    listItems.add(cursor.getString(idx));
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        else
        {
            if (cursor != null)
            {
                cursor.close();
            }
            // A null or empty cursor shows a toast, but the dialog still opens with an empty list.
            Toast.makeText(mActivity, "Нет СМС", Toast.LENGTH_SHORT).show();
            // empty box, no SMS
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // It is inflated without a parent because it becomes the dialog's whole content.
        View recyclerView = inflater.inflate(R.layout.list_dialog_fragment, null, false);
        ((TextView) recyclerView.findViewById(R.id.title_textView)).setText(R.string.select_SMS);
        // Set the adapter
        Context context = recyclerView.getContext();
        RecyclerView recycler = recyclerView.findViewById(R.id.list);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        // The adapter receives the same list that onCreate filled.
        recycler.setAdapter(new StringRecyclerViewAdapter(listItems, SMSDialogFragment.this));
        //noinspection ConstantConditions
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return recyclerView;
    }
}
