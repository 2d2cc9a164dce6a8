/*
 * Shows one SMS's text above a list of SMSTemplateItem rows that ParsingSMS.getTemplates builds
 * for it. newInstance stores the SMS as a Serializable argument. onCreate reads it back and
 * computes the first list before onCreateView hands that list to the adapter. updateList later
 * recomputes the templates and refills the same list in place.
 */
package com.garlatro.homefinance.main.utils.sms.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.utils.sms.ParsingSMS;
import com.garlatro.homefinance.main.utils.sms.SMS;
import com.garlatro.homefinance.main.utils.sms.adapters.SMSTemplateRecyclerViewAdapter;
import com.garlatro.homefinance.main.utils.sms.dummy.SMSTemplateItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SMSTemplateListFragment extends MyListFragmentSelectable {

    private static final String ARG_SMS = "sms";

    private SMS mSMS = null;
    private List<SMSTemplateItem> mList = new ArrayList<>();

    private SMSTemplateRecyclerViewAdapter mAdapter;

    /**
     * The class name plus the creation time in milliseconds gives each instance a distinct
     * back-stack name, which SMSListFragment uses when it adds this fragment.
     */
    private final String mBackStack = "SMSTemplateListFragment" + Calendar.getInstance().getTimeInMillis();

    public static SMSTemplateListFragment newInstance(SMS sms) {
        SMSTemplateListFragment fragment = new SMSTemplateListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SMS, sms);
        fragment.setArguments(args);
        return fragment;
    }

    public SMSTemplateListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mSMS stays null and mList keeps its empty starting list. Reassigning
        // mList here is fine only because the adapter is not created until onCreateView.
        if (getArguments() != null) {
            mSMS = (SMS) getArguments().getSerializable(ARG_SMS);
            mList = ParsingSMS.getTemplates(mSMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fillActionBar();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sms_template_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        TextView textView = (TextView) view.findViewById(R.id.SMS_textView);
        // When no SMS was passed, the text view keeps its text from the layout.
        if (mSMS != null)
            textView.setText(mSMS.getText());

        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets mList itself, so later updates must change that object and not replace
        // it.
        mAdapter = new SMSTemplateRecyclerViewAdapter(mList, mCallBacks);
        recyclerView.setAdapter(mAdapter);


        return view;
    }

    @Override
    protected void fillActionBar() {

        String title = getString(R.string.sms_templates);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
    }

    @Override
    protected void onItemSelected(Bundle resultBundle) {
    }

    @Override
    protected void createNewItem() {
    }

    @Override
    protected void returnResult(AbstractItem item) {

    }

    @Override
    public void updateList() {
        // Templates are recomputed from the stored SMS, then copied into the existing list before
        // the adapter is notified.
        List<SMSTemplateItem> list = ParsingSMS.getTemplates(mSMS);
        mList.clear();
        mList.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }
}
