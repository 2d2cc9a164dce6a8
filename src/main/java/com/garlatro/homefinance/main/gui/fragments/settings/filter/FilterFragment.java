/*
 * Lets the user narrow a transaction list by accounts and categories, working on copies of the
 * selection held by the target TransactionsListFragment. onCreate copies the target's account and
 * category maps into fresh SimpleObject instances and asks AppManager to build display lists from
 * them. The view shows two rows whose adapter opens SimpleObjectFragment screens, and those
 * screens read the lists and maps through the getters. OK writes the edited maps back to the
 * target, or null for a kind whose entries are all checked. Cancel only pops the back stack, so
 * the target's own maps stay untouched because just the copies were edited.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy.SimpleObject;
import com.garlatro.homefinance.main.objects.service.Filter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FilterFragment extends MyFragment implements View.OnClickListener {
    private ArrayList<Filter> mFilterList;
    /**
     * The timestamp suffix gives each instance its own back-stack name.
     */
    private final String mBackStack = "FilterFragment" + Calendar.getInstance().getTimeInMillis();
    private static final String ARG_ACCOUNT_ID = "account-id";
    private static final String ARG_CATEGORY_ID = "category-id";
    private static final String ARG_TRANSACTION_TYPE_ID = "transaction-type-id";
    private String mAccountId;
    private String mCategoryId;
    private int mTransactionType;
    /**
     * Replaced in onCreate by copies when the target has maps. Otherwise it stays empty, the OK
     * loop finds no unchecked entry, and null is reported to the target.
     */
    private HashMap<String, SimpleObject> mAccountsList = new HashMap<>();
    private HashMap<String, SimpleObject> mCategoriesList = new HashMap<>();
    private ArrayList<SimpleObject> mAccounts;
    private ArrayList<SimpleObject> mCategories;
    private TransactionsListFragment mTargetFragment;

    /**
     * A null id is left out of the bundle, so onCreate finds no key and the matching field stays
     * null. That null later makes the picker for that kind open with its all-checkbox set.
     */
    public static FilterFragment newInstance(int transactionType, String accountId, String categoryId) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TRANSACTION_TYPE_ID, transactionType);
        if (accountId != null) {
            args.putString(ARG_ACCOUNT_ID, accountId);
        }
        if (categoryId != null) {
            args.putString(ARG_CATEGORY_ID, categoryId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These are returned without copying, because SimpleObjectFragment edits these same lists and
     * maps in place.
     */
    public ArrayList<SimpleObject> getAccounts() {
        return mAccounts;
    }

    public HashMap<String, SimpleObject> getAccountsList() {
        return mAccountsList;
    }

    public ArrayList<SimpleObject> getCategories() {
        return mCategories;
    }

    public HashMap<String, SimpleObject> getCategoriesList() {
        return mCategoriesList;
    }

    /**
     * Order matters. The arguments and the target must be read before the maps are copied, and
     * fillHashMaps must run last because it builds the lists from the copied maps and the ids. The
     * target must be a TransactionsListFragment, or the cast throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFilterList = new ArrayList<>();
        // Rows are shown in this order, but the adapter tells them apart by comparing names with
        // the accounts string, not by position.
        mFilterList.add(new Filter(getString(R.string.accounts), mActivity.getResources().getResourceEntryName(R.drawable.acc_bank)));
        mFilterList.add(new Filter(getString(R.string.categories), mActivity.getResources().getResourceEntryName(R.drawable.cat_household_food)));

        mTransactionType = getArguments().getInt(ARG_TRANSACTION_TYPE_ID);
        if (getArguments().containsKey(ARG_ACCOUNT_ID)) {
            mAccountId = getArguments().getString(ARG_ACCOUNT_ID);
        }
        if (getArguments().containsKey(ARG_CATEGORY_ID)) {
            mCategoryId = getArguments().getString(ARG_CATEGORY_ID);
        }

        mTargetFragment =  (TransactionsListFragment) getTargetFragment();

        // copy all data
        if (mTargetFragment.getAccountsList() != null) {
            // Because the picker screens work on copies, they can check and uncheck freely, and
            // the target sees nothing until OK hands the copied map over.
            mAccountsList = getNewHasMapWithNewObjects(mTargetFragment.getAccountsList());
        }
        if (mTargetFragment.getCategoriesList() != null) {
            mCategoriesList = getNewHasMapWithNewObjects(mTargetFragment.getCategoriesList());
        }

        fillHashMaps();
    }

    /**
     * Each copy is keyed by its own id rather than the source key, so two source entries with the
     * same id collapse into one entry, the later one winning.
     */
    private HashMap<String, SimpleObject> getNewHasMapWithNewObjects(HashMap<String, SimpleObject> sourceList) {
        HashMap<String, SimpleObject> result = new HashMap<>();
        for (HashMap.Entry<String, SimpleObject> entry: sourceList.entrySet()) {
            SimpleObject so_new = new SimpleObject();
            so_new.copyFrom(entry.getValue());
            result.put(so_new.getId(), so_new);
        }
        return result;
    }

    /**
     * Builds the lists the picker screens show from the copied maps. The account and category ids
     * are passed along, and the category list also depends on the transaction type.
     */
    private void fillHashMaps() {
        mAccounts = AppManager.get().getSimpleAccounts(mAccountsList, mAccountId);
        mCategories = AppManager.get().getSimpleCategories(mTransactionType, mCategoriesList, mCategoryId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_filter_list, container, false);

        // set action bar
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.filters);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Only whether each id is null reaches the adapter, where it decides if each picker opens
        // with its all-checkbox set.
        recyclerView.setAdapter(new FilterRecyclerViewAdapter(mFilterList, this, mAccountId, mCategoryId));
        View ok_Button = view.findViewById(R.id.ok_Button);
        View cancel_Button = view.findViewById(R.id.cancel_Button);
        ok_Button.setOnClickListener(this);
        cancel_Button.setOnClickListener(this);
        return view;
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // A map that is entirely checked, or empty, means no restriction, so null is sent
            // instead of the map. For example, with three accounts and one unchecked the flag ends
            // false, and the whole copied map, unchecked entry included, goes to the target.
            case R.id.ok_Button:
                // Check if all accounts are checked, than set accountslist null
                boolean allAccountsAreChecked = true;
                for (HashMap.Entry<String, SimpleObject> entry: mAccountsList.entrySet()) {
                    if (!entry.getValue().isChecked()) {
                        allAccountsAreChecked = false;
                        break;
                    }
                }
                if (allAccountsAreChecked) {
                    mTargetFragment.setAccountsList(null);
                } else {
                    mTargetFragment.setAccountsList(mAccountsList);
                }

                // Check if all categories are checked, than set categorylist null
                boolean allCategoriesAreChecked = true;
                for (HashMap.Entry<String, SimpleObject> entry: mCategoriesList.entrySet()) {
                    if (!entry.getValue().isChecked()) {
                        allCategoriesAreChecked = false;
                        break;
                    }
                }
                if (allCategoriesAreChecked) {
                    mTargetFragment.setCategoriesList(null);
                } else {
                    mTargetFragment.setCategoriesList(mCategoriesList);
                }

                // Both buttons leave by popping this fragment off the back stack, but only OK has
                // written anything to the target first.
                getFragmentManager().popBackStack();
                break;
            case R.id.cancel_Button:
                getFragmentManager().popBackStack();
                break;
        }
    }
}
