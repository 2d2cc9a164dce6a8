/*
 * Lists the device's SMS messages in a RecyclerView that can be pulled to refresh, and drives the
 * setup of SMS parsing. Reading messages needs the READ_SMS permission: onCreate requests it, and
 * onResume checks it before calling updateList, which refills the mList the adapter was built on.
 * The add button is open only to gold subscribers; it reads the inbox and then chains two dialogs.
 * The bank dialog's result is kept in mBank until the SMS dialog returns text, and the two
 * together open SMSSettingsFragment. Picking a row's context menu opens SMSTemplateListFragment
 * for that SMS, and the options menu toggles parsing, deletes all stored templates or opens a
 * video instruction.
 */
package com.garlatro.homefinance.main.utils.sms.list;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbSMS;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.BankDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.SMSDialogFragment;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;
import com.garlatro.homefinance.main.utils.sms.ParsingSMS;
import com.garlatro.homefinance.main.utils.sms.SMS;
import com.garlatro.homefinance.main.utils.sms.SMSSettingsFragment;
import com.garlatro.homefinance.main.utils.sms.adapters.SMSRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SMSListFragment extends MyListFragmentSelectable {

    /**
     * Shown only while mList is empty; updateList toggles it after each refill.
     */
    private TextView mEmptyTV;
    private List<SMS> mList = new ArrayList<>();
    private SMSRecyclerViewAdapter mAdapter;


    /**
     * Bank name returned by the bank dialog. It is kept through the second dialog so the
     * REQUEST_SMS result can pass it to SMSSettingsFragment.
     */
    private String mBank;
    /**
     * The class name plus the creation time in milliseconds gives each instance its own back-stack
     * name.
     */
    private final String mBackStack = "SMSListFragment" + Calendar.getInstance().getTimeInMillis();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Gates the background transaction lookup in updateList. DownloadTransactions clears it when
     * its work starts and sets it again in onPostExecute.
     */
    private boolean mIsListUpdated;

    /**
     * Separate request codes let onRequestPermissionsResult tell the plain request from onCreate
     * apart from the one raised by the add button; only the add-button request is acted on.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_SMS = 12589;
    private static final int MY_PERMISSIONS_REQUEST_SETTING_SMS = 12588;


    public static SMSListFragment newInstance(int columnCount) {
        SMSListFragment fragment = new SMSListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SMSListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        int permissionCheck = ContextCompat.checkSelfPermission(AppContext.get(),
                Manifest.permission.READ_SMS);

        // requestPermissions exists only from API 23 (M), hence the version check. The result of
        // this request code is not handled, so the list first fills on the onResume that follows
        // the permission prompt.
        if (permissionCheck == PackageManager.PERMISSION_DENIED)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.READ_SMS}, MY_PERMISSIONS_REQUEST_READ_SMS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sms_list, container, false);
        fillActionBar();

        // Set the adapter
        Context context = view.getContext();
        mEmptyTV = (TextView) view.findViewById(R.id.empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listRV);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Lets rows raise the context menu, which onContextItemSelected handles using the
        // adapter's current SMS.
        registerForContextMenu(recyclerView);
        // The adapter receives mList itself, which is why updateList refills that object instead
        // of assigning a new list.
        mAdapter = new SMSRecyclerViewAdapter(mActivity, mList, this, mCallBacks);
        recyclerView.setAdapter(mAdapter);

        View addFABView = view.findViewById(R.id.add_fabView);
        addFABView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewItem();
            }
        });
        recyclerView.addOnScrollListener(new ScrollRecyclerViewListener(addFABView));


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        // Pull-to-refresh reloads messages through the same updateList path that onResume uses.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });
        // The spinner stays on from creation until updateList finishes a pass, which onResume
        // starts once READ_SMS is granted.
        mSwipeRefreshLayout.setRefreshing(true);

        return view;
    }

    @Override
    protected void fillActionBar() {
        String title = mActivity.getResources().getString(R.string.sms);
        ActionBar actionBar = mActivity.getSupportActionBar();
        // getSupportActionBar can return null when the activity has no action bar; setup is
        // skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SMS sms;
        // If the adapter cannot report a current SMS, the menu event goes to the base class
        // untouched.
        try {
            sms = mAdapter.getCurrentSMS();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }
        if (sms != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            // Replaces the master container with the template list for the pressed SMS. The new
            // fragment's own back-stack name lets Back return here.
            SMSTemplateListFragment fragment = SMSTemplateListFragment.newInstance(sms);
            String backStack = fragment.getBackStack();
            fm.beginTransaction()
                    .replace(R.id.masterFragmentContainer, fragment)
                    .addToBackStack(backStack)
                    .commit();
        }
        // The base class still sees the item after navigation.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onItemSelected(Bundle resultBundle) {

    }

    @Override
    protected void returnResult(AbstractItem item) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, because the user can grant or revoke READ_SMS in system
        // settings while the fragment is paused.
        int permissionCheck = ContextCompat.checkSelfPermission(AppContext.get(),
                Manifest.permission.READ_SMS);
        if (permissionCheck != PackageManager.PERMISSION_DENIED)
            updateList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // updateList and DownloadTransactions both dereference mList, so neither may run after
        // detach.
        mList = null;
    }

    @Override
    public void updateList() {
        // The whole reload runs synchronously on the calling thread, so the spinner turned on here
        // is turned off at the end of the same call.
        mSwipeRefreshLayout.setRefreshing(true);
        mList.clear();

        List<SMS> list = SMS.getSMS(mActivity, null, false);
        for (SMS e : list)
            mList.add(e);

        if (mList.size() > 0)
            mEmptyTV.setVisibility(View.GONE);
        else
            mEmptyTV.setVisibility(View.VISIBLE);

        // The lookup starts only when mIsListUpdated is true. Because the task clears the flag
        // while it runs, a refresh during a lookup does not launch a second one. Any exception
        // while starting it is printed, and the list is still shown.
        try {
            if (mIsListUpdated)
                new DownloadTransactions().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Redraws after the synchronous refill. Transactions found later are shown by the task's
        // own notify in onPostExecute.
        mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sms, menu);

        // Each time the menu is built, the checkbox takes the stored parsing-disabled flag.
        MenuItem item = menu.findItem(R.id.menu_item_disable_parsing);
        if (item != null)
            item.setChecked(ParsingSMS.getStatusDisable());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_disable_parsing: {
                // The checkbox is flipped first and its new state is stored, so checked means
                // parsing is disabled.
                item.setChecked(!item.isChecked());
                ParsingSMS.disableParsing(item.isChecked());
                return true;
            }
            case R.id.menu_item_delete_parsing: {
                // Removes every stored template and refreshes. The break then leads to the base
                // handler's return value.
                DbSMS.deleteAllSMSTemplates();
                updateList();
                break;
            }
            case R.id.menu_item_instruction: {
                // First tries the video app's URI scheme. If no activity handles it, the same
                // video opens as a web URL; any other failure shows an alert.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://NjPQCkZtsoo")));
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://youtu.be/NjPQCkZtsoo"));
                    startActivity(intent);
                    ex.printStackTrace();
                } catch (Exception e) {
                    CommonUtils.alert(mActivity, getString(R.string.сould_not_open_instruction));
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    protected void createNewItem() {
        // Adding a template is limited to gold subscriptions; everyone else gets the purchase
        // prompt.
        if (AppManager.get().getSubscriptios().isGold()) {
            int permissionCheck = ContextCompat.checkSelfPermission(AppContext.get(),
                    Manifest.permission.READ_SMS);
            // When READ_SMS is missing, the request uses MY_PERMISSIONS_REQUEST_SETTING_SMS, so a
            // grant continues through onRequestPermissionsResult into settingSMS.
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    requestPermissions(new String[]{Manifest.permission.READ_SMS}, MY_PERMISSIONS_REQUEST_SETTING_SMS);
            } else settingSMS();

        } else
            CommonUtils.alertBuy(mActivity, mActivity.getString(R.string.functionality_not_available_title)
                    , mActivity.getString(R.string.functionality_not_available_text));
    }

    /**
     * Queries the inbox content provider for all columns and collects each distinct sender
     * address. Only if at least one message exists does it open the bank dialog, targeted back at
     * this fragment with REQUEST_BANK; an empty or unavailable inbox shows a short toast instead.
     */
    private void settingSMS() {
        // Create Inbox box URI
        Uri inboxURI = Uri.parse("content://sms/inbox");

        // List required columns
        String[] reqCols = new String[]{"address"};

        // Get Content Resolver object, which will deal with Content Provider
        ContentResolver cr = mActivity.getContentResolver();

        // Fetch Inbox SMS Message from Built-in Content Provider
        Cursor c = cr.query(inboxURI, null, null, null, null);
        List<String> senderAddresses = new ArrayList<>();

        if (c != null && c.moveToFirst()) {
            do {
                int index = c.getColumnIndex(reqCols[0]);
                // The contains check keeps one entry per address; for example, three messages from
                // two senders yield two entries.
                if (!senderAddresses.contains(c.getString(index)))
                    senderAddresses.add(c.getString(index));
            } while (c.moveToNext());
            FragmentManager fm = getFragmentManager();

            BankDialogFragment bankDialogFragment = new BankDialogFragment();
            bankDialogFragment.setTargetFragment(this, AppContext.REQUEST_BANK);
            bankDialogFragment.show(fm, "com.garlatro.homefinance.bank");


        } else {
            // empty box, no SMS
            Toast.makeText(mActivity, "Нет СМС", Toast.LENGTH_SHORT).show();

        }
        // The cursor is closed on both branches. A null cursor means the query returned nothing,
        // so there is nothing to release.
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the add-button request is handled: a grant goes straight into settingSMS, and a
        // denial does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SETTING_SMS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    settingSMS();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, cancel included, ends the dialog chain.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case AppContext.REQUEST_BANK:
                // Stored in a field because the SMS dialog's later result needs it.
                mBank = data.getStringExtra("com.garlatro.homefinance.text");
                if (mBank != null) {
                    FragmentManager fm = getFragmentManager();

                    SMSDialogFragment dialogFragment = SMSDialogFragment.newInstance(mBank);
                    dialogFragment.setTargetFragment(this, AppContext.REQUEST_SMS);
                    dialogFragment.show(fm, "com.garlatro.homefinance.sms");
                }
                break;
            case AppContext.REQUEST_SMS:
                // The SMS text picked in the second dialog, paired with mBank from the earlier
                // REQUEST_BANK result.
                String text = data.getStringExtra("com.garlatro.homefinance.text");
                if (text != null) {
                    SMSSettingsFragment fragment = SMSSettingsFragment.newInstance(mBank, text);
                    CommonUtils.replaceFragment(mActivity, this, fragment, fragment.getBackStack(), null, true);
                }
                break;
        }
    }

    /**
     * Background pass that looks up a transaction by text through AppManager for each SMS that has
     * none, and attaches any match. A failure for one message is printed and the loop continues.
     */
    private class DownloadTransactions extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
            mIsListUpdated = false;
            for (SMS sms : mList) {
                Transaction item;
                if (sms.getTransaction() == null) {
                    try {
                        item = AppManager.get().getTransactionBySMS(sms.getText());
                        if (item != null)
                            sms.setTransaction(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Re-enables the lookup and redraws rows so newly attached transactions appear;
            // onPostExecute runs on the main thread.
            mIsListUpdated = true;
            mAdapter.notifyDataSetChanged();
        }
    }
}
