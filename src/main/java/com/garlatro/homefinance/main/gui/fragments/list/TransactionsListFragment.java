/*
 * Shows the transactions list, filtered by period (the PeriodButton), type (a toolbar spinner), an
 * account or category from the arguments, search text, the actual-or-planned tab, and
 * account/category sets received through the public setters. Every filter change ends in
 * updateList, which restarts loader 0 and, for some views, starts the background total tasks.
 * onLoadFinished swaps the cursor into MyAdapter and clears the refresh flag. The spinner and the
 * activity's shared TabLayout are attached or shown in onCreateView, onViewCreated and onStart,
 * and hidden, removed or detached in onStop and onDestroyView. Row actions go through checkMenu,
 * and Excel export writes the loaded cursor to an .xls file through jxl.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.CursorAdapter;
import com.garlatro.homefinance.main.adapters.SpinnerAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.TransactionCursor;
import com.garlatro.homefinance.main.enums.RecordsType;
import com.garlatro.homefinance.main.enums.TransactionKind;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.FilterFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy.SimpleObject;
import com.garlatro.homefinance.main.objects.docs.Template;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * The loader callbacks drive the list. PeriodButton.Period lets the period button call
 * periodUpdated. The permission callback resumes the Excel export after the user grants storage
 * access.
 */
public class TransactionsListFragment extends MyListFragment

        implements LoaderManager.LoaderCallbacks<Cursor>, PeriodButton.Period, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Argument key for the initial type id. onCreate reads it with a default of 0 when arguments
     * exist but the key does not.
     */
    public static final String EXTRA_TYPE_ID = "com.garlatro.homefinance.type";

    /**
     * Back stack name returned by getBackStack.
     */
    private static final String mBackStack = "TransactionsListFragment";

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so only
     * this fragment's storage request starts an export.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXCEL = 5646;

    private PeriodButton mPeriodButton;
    private CardView mSearchCV;
    private EditText mSearchET;
    private TextView mEmptyTV;
    private TabLayout tabLayout;
    private MyAdapter mAdapter;
    /**
     * Spinner labels in the order all, income, outcome, transfer. The spinner position is stored
     * directly as mTypeId, so this order must match the TransactionType ids that mTypeId is
     * compared with.
     */
    private String[] mData;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Toolbar mToolbar;

    private View mSpinnerContainer;

    private final boolean mShowTabs = true;
    /**
     * Used only to build the PeriodButton or to change its period. Loaders and totals read the
     * period from mPeriodButton, not from these fields.
     */
    private TypeOfPeriod mTypeOfPeriod;

    private Calendar mBeginPeriod;
    private Calendar mEndPeriod;
    /**
     * onCreate sets at most one of these two, because the category argument is read only when no
     * account id was given.
     */
    private Account mAccount = null;
    private Category mCategory = null;

    private TextView mTotalTextView;
    /**
     * The three account-table views are assigned only when mAccount is set, which is also the only
     * case in which updateTotalAccount runs.
     */
    private TextView mExpenseRowTextView;
    private TextView mIncomeRowTextView;
    private TextView mTotalRowTextView;

    /**
     * Holds both the TransactionType id and the spinner position, because onItemSelected stores
     * the position unchanged.
     */
    private int mTypeId = TransactionType.ALL.getId();

    /**
     * Skips the spinner's first selection callback, which reports the initial setSelection. That
     * callback would otherwise start a reload on top of the one from onResume.
     */
    private boolean isFirstSelected = true;

    private boolean mIsRefreshing = false;

    /**
     * Tab 0 selects TRANSACTION and tab 1 selects PLANNED. The value is passed to the loader and
     * to both total tasks.
     */
    private TransactionKind mTransactionKind = TransactionKind.TRANSACTION;

    /**
     * Survives view recreation because the instance is retained, so initTabs can reselect the same
     * tab.
     */
    private int mCurrentTab = 0;

    /**
     * When either set is non-null, the loader and FillTotal ignore mAccount and mCategory and
     * query by these sets instead.
     */
    private HashMap<String, SimpleObject> mAccountsList = null;
    private HashMap<String, SimpleObject> mCategoriesList = null;

    /**
     * Kept so the listener can be removed before a new one is added and in onDestroyView. The
     * TabLayout belongs to the activity and outlives this view.
     */
    private TabLayout.OnTabSelectedListener mTabListener;
    /**
     * Collapses any number of updateList calls made during one load into a single follow-up load.
     * For example, three search keystrokes during one query cause exactly one extra query.
     */
    private boolean mPendingUpdate = false;

    public TransactionsListFragment() {

    }

    public HashMap<String, SimpleObject> getAccountsList() {
        return mAccountsList;
    }

    public void setAccountsList(HashMap<String, SimpleObject> pAccountsList) {
        this.mAccountsList = pAccountsList;
    }

    public HashMap<String, SimpleObject> getCategoriesList() {
        return mCategoriesList;
    }

    public void setCategoriesList(HashMap<String, SimpleObject> pCategoriesList) {
        this.mCategoriesList = pCategoriesList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The retained instance keeps the period button, current tab, filter sets and adapter
        // across configuration changes, and onCreateView rebuilds the views from them.
        setRetainInstance(true);
        mTypeOfPeriod = TypeOfPeriod.MONTH;

        Bundle arguments = getArguments();
        if (arguments != null) {

            mTypeId = arguments.getInt(EXTRA_TYPE_ID, 0);

            // The account id takes priority. The category and the explicit period are read only
            // when no account id was passed.
            String account_id = arguments.getString("com.garlatro.homefinance.account_id");
            if (account_id != null) {
                mAccount = AppManager.get().getAccount(account_id);
            } else {
                String category_id = arguments.getString("com.garlatro.homefinance.category_id");
                if (category_id != null) {
                    mCategory = AppManager.get().getCategory(category_id);
                    // A period in the arguments overrides the default. MyCalendar.getBeginMonth
                    // and MyCalendar.getEndMonth adjust both instants, and the period type falls
                    // back to MONTH.
                    if (arguments.containsKey("com.garlatro.homefinance.begin_period")) {

                        Calendar tempCalendarFrom = Calendar.getInstance();
                        Calendar tempCalendarTo = Calendar.getInstance();
                        tempCalendarFrom.setTimeInMillis(arguments.getLong("com.garlatro.homefinance.begin_period", 0));

                        tempCalendarTo.setTimeInMillis(arguments.getLong("com.garlatro.homefinance.end_period"));

                        mBeginPeriod = MyCalendar.getBeginMonth(tempCalendarFrom);
                        mEndPeriod = MyCalendar.getEndMonth(tempCalendarTo);
                        int typeId = arguments.getInt("com.garlatro.homefinance.type_of_period", TypeOfPeriod.MONTH.getId());
                        mTypeOfPeriod = TypeOfPeriod.getType(typeId);
                    }
                }
            }
        }

        // Created once per retained instance, so each recreated RecyclerView reuses the same
        // adapter and cursor.
        mAdapter = new MyAdapter();

        mData = new String[]{mActivity.getString(R.string.transactions_all),
                mActivity.getString(R.string.transactions_income),
                mActivity.getString(R.string.transactions_outcome),
                mActivity.getString(R.string.transactions_transfer)

        };

    }

    /**
     * Builds the view and wires search, the add button, swipe refresh and the type spinner or
     * account totals. The list itself is not loaded here but by the updateList call in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mToolbar = ((MainActivity) mActivity).getToolbar();

        View view = inflater.inflate(R.layout.transactions_list, null);
        mEmptyTV = (TextView) view.findViewById(R.id.empty);

        fillActionBar();

        mTotalTextView = (TextView) view.findViewById(R.id.total_textView);

        // Must run after mTotalTextView is looked up on the line above, because it changes that
        // view.
        setTotalVisibility();
        // The first creation builds a default PeriodButton, or one using the period from the
        // arguments. A later recreation copies the old button's type and bounds into a new button
        // bound to the new view.
        if (mPeriodButton == null) {
            if (mBeginPeriod == null) {
                mPeriodButton = new PeriodButton(mActivity, view, this);
            } else {
                mPeriodButton = new PeriodButton(mActivity, view, mTypeOfPeriod, mBeginPeriod, mEndPeriod, this);
            }
        } else {
            mPeriodButton = new PeriodButton(mActivity, view, mPeriodButton.getTypeOfPeriod(), mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod(), this);
        }

        mSearchCV = (CardView) view.findViewById(R.id.search_cardView);
        mSearchET = (EditText) view.findViewById(R.id.search_editText);

        // Every edit reloads through updateList, and the mIsRefreshing/mPendingUpdate pair limits
        // this to one running load plus one queued load.
        mSearchET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                updateList();
            }
        });

        View fabView = view.findViewById(R.id.add_fabView);

        fabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewItem();
            }
        });

        RecyclerView recycleView = (RecyclerView) view.findViewById(R.id.transaction_RecycleView);

        recycleView.addOnScrollListener(new ScrollRecyclerViewListener(fabView));

        // use a linear layout manager
        recycleView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        recycleView.setLayoutManager(mLayoutManager);
        recycleView.setAdapter(mAdapter);
        // The context menu is built by MyViewHolder.onCreateContextMenu. The affected row is the
        // position that the row's long-click listener stored in the adapter.
        registerForContextMenu(recycleView);

        // Refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });

        // The indicator stays on until onLoadFinished turns it off.
        mSwipeRefreshLayout.setRefreshing(true);

        // Three layouts are possible. With no account or category, the type spinner goes into the
        // activity toolbar. With an account, the income/expense/total table is shown. With only a
        // category, neither appears and only mTotalTextView can show a sum.
        if (mAccount == null && mCategory == null) {
            LayoutInflater inflaterSpinner = LayoutInflater.from(mActivity);
            mSpinnerContainer = inflaterSpinner.inflate(R.layout.toolbar_spinner, mToolbar, false);

            // The container is added here on creation. onStart re-adds it only when it has no
            // parent, which prevents a second add on the first start.
            mToolbar.addView(mSpinnerContainer);

            fillSpinner();

        } else if (mAccount != null) {
            View tableLayout = view.findViewById(R.id.tableLayout);
            tableLayout.setVisibility(View.VISIBLE);

            mIncomeRowTextView = (TextView) view.findViewById(R.id.income_textView);
            mExpenseRowTextView = (TextView) view.findViewById(R.id.expense_textView);
            mTotalRowTextView = (TextView) view.findViewById(R.id.totalRow_textView);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists because the tabs live in the activity layout, not in this
        // fragment's view.
        initTabs();
    }

    /**
     * Income shows the total in green and expense shows it in red. Any other type hides the line,
     * even when a category view's FillTotal later sets its text.
     */
    private void setTotalVisibility() {
        if (mTypeId == TransactionType.INCOME.getId()
                || mTypeId == TransactionType.EXPENSE.getId()) {
            mTotalTextView.setVisibility(View.VISIBLE);

            if (mTypeId == TransactionType.INCOME.getId()) {
                mTotalTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
            } else {
                mTotalTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
            }
        } else {
            mTotalTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.transaction_list, menu);
    }

    /**
     * Export checks storage permission first. If it was denied and a rationale should be shown, a
     * dialog explains and requests on dismiss (dismiss listener on API 17+, request on API 23+).
     * If it was denied with no rationale needed, it requests directly on API 23+. If it is
     * granted, export starts at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_export_to_excel:

                if (ContextCompat.checkSelfPermission(AppContext.get(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(R.string.warningWriteExcel);
                        builder.setNeutralButton("OK", null);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXCEL);

                                    }
                                }
                            });
                        }

                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXCEL);
                        }
                    }
                } else {
                    new ExportToExcel().execute();
                }
                return true;

            case R.id.menu_item_filter:
                // The current account and category are passed only while no filter sets exist.
                // After sets are applied, the filter screen receives nulls instead.
                FragmentManager fragmentManager = getFragmentManager();
                String account = mAccount != null ? mAccount.getId() : null;
                String category = mCategory != null ? mCategory.getId() : null;
                FilterFragment dialog = null;
                if (mAccountsList == null && mCategoriesList == null) {
                    dialog = FilterFragment.newInstance(mTypeId, account, category);
                } else {
                    dialog = FilterFragment.newInstance(mTypeId, null, null);
                }

                // This fragment becomes the target, so the filter screen can reach it through
                // getTargetFragment.
                dialog.setTargetFragment(this, 0);
                String tag = dialog.getBackStack();
                fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, dialog).addToBackStack(tag).commit();
                return true;
            case R.id.menu_item_search:
                // Toggles the search card. Hiding it also clears the text, reloads and closes the
                // keyboard. Showing it focuses the field and asks for the keyboard 200 ms later.
                if (mSearchCV.getVisibility() == View.VISIBLE) {
                    mSearchCV.setVisibility(View.GONE);
                    // Clearing the text fires afterTextChanged, which already starts a reload. The
                    // following updateList then finds mIsRefreshing set and queues one more reload.
                    mSearchET.setText("");
                    updateList();
                    if (mActivity.getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
                                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                } else {
                    mSearchCV.setVisibility(View.VISIBLE);
                    mSearchET.requestFocus();
                    mSearchET.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(mSearchET, 0);
                        }
                    }, 200);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code starts the export. A denial or an empty result does
        // nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXCEL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ExportToExcel().execute();
            }
        }
    }

    /**
     * Reselects the saved tab before the new listener is attached, so restoring the tab does not
     * fire onTabSelected and start an extra reload.
     */
    private void initTabs() {
        tabLayout = (TabLayout) mActivity.findViewById(R.id.tabsTransactionKind);
        if (tabLayout != null) {
            if (mTabListener != null) {
                tabLayout.removeOnTabSelectedListener(mTabListener);
            }
            TabLayout.Tab tab = tabLayout.getTabAt(mCurrentTab);
            if (tab != null) {
                tab.select();
            }
            tabLayout.setVisibility(View.VISIBLE);
            mTabListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Positions other than 0 and 1 keep the previous kind but still trigger a
                    // reload.
                    mCurrentTab = tab.getPosition();
                    switch (mCurrentTab) {
                        case 0:
                            mTransactionKind = TransactionKind.TRANSACTION;
                            break;
                        case 1:
                            mTransactionKind = TransactionKind.PLANNED;
                            break;
                    }
                    updateList();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            };
            tabLayout.addOnTabSelectedListener(mTabListener);
        }
    }

    /**
     * The title is the account name, otherwise the category name, otherwise empty. The mActivity
     * null check covers calls after onDetach has cleared it.
     */
    @Override
    protected void fillActionBar() {
        String title = "";
        if (mAccount != null) {
            title = mAccount.getName();
        } else if (mCategory != null) {
            title = mCategory.getName();
        }

        ActionBar actionBar = null;

        if (mActivity != null) {
            actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
            }
        }
    }

    private void fillSpinner() {

        SpinnerAdapter mCurrencyAdapter = new SpinnerAdapter(mActivity);
        mCurrencyAdapter.addItems(mData);

        Spinner spinner = (Spinner) mSpinnerContainer.findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(mCurrencyAdapter);
        // The selection is set before the listener is attached, and the spinner still reports it
        // once later, which isFirstSelected absorbs.
        spinner.setSelection(mTypeId);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView,
                                       int type, long id) {
                // The position becomes the type id. setTotalVisibility then recolours or hides the
                // total line before the reload.
                mTypeId = type;

                setTotalVisibility();

                if (!isFirstSelected) {
                    updateList();
                } else {
                    isFirstSelected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity and callbacks so the retained instance does not hold a detached
        // activity.
        mActivity = null;
        mCallBacks = null;
    }

    @Override
    public void periodUpdated() {
        updateList();
    }

    @Override
    protected void createNewItem() {
        int activeType = mTypeId;
        Bundle b = new Bundle();
        b.putString("com.garlatro.homefinance.transaction_id", null);
        // A null transaction id opens an empty editor. The ALL view defaults the new transaction
        // to EXPENSE, and any other view passes its own type. The account is preset only in a
        // per-account list.
        b.putInt("com.garlatro.homefinance.transaction_type", (mTypeId == TransactionType.ALL.getId() ? TransactionType.EXPENSE.getId() : activeType));
        if (mAccount != null) {
            b.putString("com.garlatro.homefinance.account_id", mAccount.getId());
        }
        mCallBacks.openTransactionFragment(this, b);
    }

    @Override
    public void updateList() {
        // Only one load runs at a time. While mIsRefreshing is set, further calls return at once
        // and start neither the loader nor the total tasks. The flag is cleared only in
        // onLoadFinished, which then runs one more load if calls arrived during the pending one.
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            try {

                // Loader 0 is restarted when it exists, so onCreateLoader builds a new
                // TransactionListCursorLoader from the current filter state. initLoader is used
                // only the first time.
                LoaderManager lm = getLoaderManager();
                Loader<Cursor> loader = lm.getLoader(0);
                if (loader != null) {
                    lm.restartLoader(0, null, this);
                } else {
                    lm.initLoader(0, null, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // FillTotal runs for category views and for income or expense lists. FillTotalAccount
            // runs for account views. Both receive the period bounds and search text as they stand
            // at this call.
            if (mCategory != null
                    || mTypeId == TransactionType.INCOME.getId()
                    || mTypeId == TransactionType.EXPENSE.getId()) {
                FillTotal sumTask = new FillTotal(mPeriodButton.getBeginPeriod().getTimeInMillis(),
                        mPeriodButton.getEndPeriod().getTimeInMillis(), mSearchET.getText().toString(), mAccountsList, mCategoriesList);
                sumTask.execute();
            }

            if (mAccount != null) {
                FillTotalAccount sumAccountTask = new FillTotalAccount(mPeriodButton.getBeginPeriod().getTimeInMillis(),
                        mPeriodButton.getEndPeriod().getTimeInMillis(), mSearchET.getText().toString(), mAccountsList, mCategoriesList);
                sumAccountTask.execute();
            }
        } else {
            mPendingUpdate = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-adds the spinner that onStop removed. The parent check skips the add when
        // onCreateView has already placed it.
        if (mToolbar != null && mSpinnerContainer != null && mSpinnerContainer.getParent() == null) {
            mToolbar.addView(mSpinnerContainer);
        }

        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The toolbar and tabs are shared with other screens, so they are hidden while this
        // fragment is stopped.
        if (mToolbar != null && mSpinnerContainer != null) {
            mToolbar.removeView(mSpinnerContainer);
        }

        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tabLayout != null && mTabListener != null) {
            tabLayout.removeOnTabSelectedListener(mTabListener);
        }
        // Cleared so that initTabs, on the next view, does not try to remove a listener from a
        // TabLayout it no longer owns.
        mTabListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, for example after returning from the transaction editor or the
        // filter screen.
        updateList();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = 0;
        try {
            // The position was stored by the row's long-click listener just before the context
            // menu opened.
            position = mAdapter.getPosition();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }
        // The adapter item at that position, cast to TransactionCursor, supplies the transaction
        // that checkMenu acts on.
        TransactionCursor mCursor = (TransactionCursor) mAdapter.getItem(position);
        Transaction mTransaction = mCursor.getTransaction();
        checkMenu(item, mTransaction);

        return super.onContextItemSelected(item);
    }

    /**
     * Shared by the long-press context menu and the per-row popup menu, which inflate the same
     * menu resource. Copy opens the editor with the existing id and a copy flag. The template
     * action copies type, accounts, category, amounts and description into a new saved Template.
     * Delete removes the transaction and reloads the list.
     */
    private void checkMenu(MenuItem item, Transaction mTransaction) {

        switch (item.getItemId()) {
            case R.id.menu_item_copy_ctx:
                Bundle b = new Bundle();
                b.putString("com.garlatro.homefinance.transaction_id", mTransaction.getId());
                b.putBoolean("com.garlatro.homefinance.copy", true);
                mCallBacks.openTransactionFragment(this, b);
                break;
            case R.id.menu_item_create_template_ctx:
                Template mTemplate = new Template(true);
                mTemplate.setTransactionType(mTransaction.getTransactionType());
                mTemplate.setAccount(mTransaction.getAccount());
                mTemplate.setAccountTo(mTransaction.getAccountTo());
                mTemplate.setCategory(mTransaction.getCategory());
                mTemplate.setAmount(mTransaction.getAmount());
                mTemplate.setAmountTo(mTransaction.getAmountTo());
                mTemplate.setDescription(mTransaction.getDescription());
                mTemplate.save();
                Toast.makeText(mActivity, mActivity.getString(R.string.template_created), Toast.LENGTH_SHORT).show();
                break;
            case R.id.menu_item_delete_ctx:
                mTransaction.delete();
                updateList();
                Toast t = Toast.makeText(mActivity, R.string.transaction_deleted, Toast.LENGTH_SHORT);
                t.show();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        // Captures the current type, period, account, category, search text, tab kind and filter
        // sets. Each restartLoader call therefore queries with a fresh snapshot.
        return new TransactionListCursorLoader(AppContext.get(), mTypeId, mPeriodButton.getBeginPeriod(),
                mPeriodButton.getEndPeriod(), mAccount, mCategory, mSearchET.getText().toString(), mTransactionKind, mAccountsList, mCategoriesList);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null cursor or one with zero rows shows the empty label.
        mAdapter.changeCursor(data);
        if (data != null && data.getCount() > 0) {
            mEmptyTV.setVisibility(View.GONE);
        } else {
            mEmptyTV.setVisibility(View.VISIBLE);
        }
        mSwipeRefreshLayout.setRefreshing(false);
        // This is the only place where the load guard is cleared. A call queued during the load
        // then starts exactly one more load.
        mIsRefreshing = false;
        if (mPendingUpdate) {
            mPendingUpdate = false;
            updateList();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor and shows the empty label. It leaves mIsRefreshing unchanged.
        mAdapter.changeCursor(null);
        mEmptyTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the period-selection screen changes anything.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        switch (resultCode) {
            case Activity.RESULT_OK:

                // request code of the custom period screen
                if (requestCode == AppContext.REQUEST_TYPE_OF_PERIOD) {

                    mTypeOfPeriod = TypeOfPeriod.getType(data.getIntExtra("com.garlatro.homefinance.type_of_period", 0));
                    // A CUSTOM period carries explicit begin and end instants, each defaulting to
                    // 0 when missing. Other period types pass only the type to the button.
                    if (mTypeOfPeriod.equals(TypeOfPeriod.CUSTOM)) {
                        long begin = data.getLongExtra("com.garlatro.homefinance.begin_period", 0);
                        long end = data.getLongExtra("com.garlatro.homefinance.end_period", 0);

                        mBeginPeriod = Calendar.getInstance();
                        mEndPeriod = Calendar.getInstance();
                        mBeginPeriod.setTimeInMillis(begin);
                        mEndPeriod.setTimeInMillis(end);
                        mPeriodButton.setTypeOfPeriod(mTypeOfPeriod, mBeginPeriod, mEndPeriod);
                    } else {
                        mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
                    }

                }

                break;

        }
    }

    /**
     * The total is income minus expense. For example, income 1500 and expense 2000 give -500,
     * shown in red, while a total of 0 or more is shown in green.
     */
    private void updateTotalAccount(double income, double expense) {
        String textTotal = FormatDecimal.withTtriadsFormat(income);
        mIncomeRowTextView.setText(textTotal);

        textTotal = FormatDecimal.withTtriadsFormat(expense);
        mExpenseRowTextView.setText(textTotal);

        double total = income - expense;

        textTotal = FormatDecimal.withTtriadsFormat(total);

        mTotalRowTextView.setText(textTotal);
        if (total < 0) {
            mTotalRowTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
        } else {
            mTotalRowTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }
    }

    private void updateTotal(double total) {
        // Shows the localized "total" label, a colon and the amount formatted by
        // FormatDecimal.withTtriadsFormat.
        String textTotal = mActivity.getString(R.string.total) + ": " + FormatDecimal.withTtriadsFormat(total);
        mTotalTextView.setText(textTotal);
    }

    /**
     * Computes the income or expense balance off the main thread and writes it to the total line
     * in onPostExecute. If the query throws, amount stays 0.0 and the line shows 0.
     */
    class FillTotal extends AsyncTask<Void, Void, Void> {

        double amount;
        final long beginPeriod;
        final long endPeriod;
        final String search;
        final HashMap<String, SimpleObject> mAccountsList;
        final HashMap<String, SimpleObject> mCategoriesList;

        FillTotal(long beginPeriod, long endPeriod, String search, HashMap<String, SimpleObject> pAccountsList, HashMap<String, SimpleObject> pCategoriesList) {
            super();
            this.beginPeriod = beginPeriod;
            this.endPeriod = endPeriod;
            this.search = search;
            this.mAccountsList = pAccountsList;
            this.mCategoriesList = pCategoriesList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The category id is dropped when a category set exists, so the set takes
                // precedence, as it does in the loader.
                String category_id = mCategory == null ? null : mCategory.getId();
                if (mCategoriesList != null) {
                    category_id = null;
                }
                // The type, kind and category are read from the fragment when the task runs, while
                // the period, search text and sets are the values captured when updateList created
                // it.
                amount = AppManager.get().getIncomeExpenseBalance(beginPeriod, endPeriod, TransactionType.getType(mTypeId), category_id, search, mTransactionKind, mAccountsList, mCategoriesList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                updateTotal(amount);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs two turnover queries for mAccount, one for RECEIPT and one for EXPENSE, and fills the
     * account table afterwards. If the first query throws, both values stay 0.0. If only the
     * second throws, expense stays 0.0.
     */
    class FillTotalAccount extends AsyncTask<Void, Void, Void> {

        double income;
        double expense;
        final long beginPeriod;
        final long endPeriod;
        final String search;
        final HashMap<String, SimpleObject> mAccountsList;
        final HashMap<String, SimpleObject> mCategoriesList;

        FillTotalAccount(long beginPeriod, long endPeriod, String search, HashMap<String, SimpleObject> pAccountsList, HashMap<String, SimpleObject> pCategoriesList) {
            super();
            this.beginPeriod = beginPeriod;
            this.endPeriod = endPeriod;
            this.search = search;
            this.mAccountsList = pAccountsList;
            this.mCategoriesList = pCategoriesList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // updateList starts this task only when mAccount is set, so this read has an
                // account.
                String account_id = mAccount.getId();
                income = AppManager.get().getTurnover(account_id, beginPeriod, endPeriod, RecordsType.RECEIPT, search,
                        mTransactionKind, mAccountsList, mCategoriesList);

                expense = AppManager.get().getTurnover(account_id, beginPeriod, endPeriod, RecordsType.EXPENSE, search,
                        mTransactionKind, mAccountsList, mCategoriesList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                updateTotalAccount(income, expense);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    /**
     * Static loader holding a snapshot of the filter values. It keeps no reference to the
     * fragment.
     */
    private static class TransactionListCursorLoader extends SQLiteCursorLoader {

        private final int mTypeId;
        private final Calendar sBeginPeriod;
        private final Calendar sEndPeriod;
        private final Account mAccount;
        private final Category mCategory;
        private final String sSearch;
        private final TransactionKind mTransactionKind;
        private final HashMap<String, SimpleObject> mAccountsList;
        private final HashMap<String, SimpleObject> mCategoriesList;

        TransactionListCursorLoader(Context context, int typeId, Calendar beginPeriod, Calendar endPeriod, Account account, Category category, String search, TransactionKind transactionKind, HashMap<String, SimpleObject> pAccountsList, HashMap<String, SimpleObject> pCategoriesList) {
            super(context);
            mTypeId = typeId;
            sBeginPeriod = beginPeriod;
            sEndPeriod = endPeriod;
            mAccount = account;
            mCategory = category;
            sSearch = search;
            mTransactionKind = transactionKind;
            mAccountsList = pAccountsList;
            mCategoriesList = pCategoriesList;
        }

        @Override
        protected TransactionCursor loadCursor() {

            // Without filter sets, the account query wins over the category query, which wins over
            // the plain type query. With any set present, a single query combines type and sets
            // and ignores the account and category.
            if (mAccountsList == null && mCategoriesList == null) {
                if (mAccount != null) {
                    return AppManager.get().getTransactions(sBeginPeriod, sEndPeriod, mAccount, sSearch, mTransactionKind);
                } else if (mCategory != null) {
                    return AppManager.get().getTransactions(sBeginPeriod, sEndPeriod, mCategory, sSearch, mTransactionKind);
                } else {
                    return AppManager.get().getTransactions(mTypeId, sBeginPeriod, sEndPeriod, sSearch, mTransactionKind);
                }
            } else {
                return AppManager.get().getTransactions(mTypeId, sBeginPeriod, sEndPeriod, sSearch, mTransactionKind, mAccountsList, mCategoriesList);
            }
        }
    }

    /**
     * Exports the rows of the cursor currently shown in the adapter, so the file matches the
     * active filters. A progress dialog is shown before the export and dismissed after it.
     */
    private class ExportToExcel extends AsyncTask<Void, Void, Boolean> {

        private String nameFile;
        private final ProgressDialog dialog = new ProgressDialog(mActivity);

        @Override
        protected Boolean doInBackground(Void... voids) {
            TransactionCursor c = mAdapter.getCursor();
            return exportToExcel(c);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.exportingTransactions));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result) {
                // Both outcomes show the full file path, because exportToExcel sets nameFile even
                // when it fails.
                CommonUtils.alert(mActivity, getString(R.string.successfulExport) + nameFile);
            } else {
                CommonUtils.alert(mActivity, getString(R.string.failExport) + nameFile);
            }

        }

        /**
         * The file name is the account name, or the type name, followed by MyCalendar's text for
         * the current date and ".xls". Colons become underscores and slashes become dots, so
         * "x:y/z" turns into "x_y.z".
         */
        private boolean exportToExcel(TransactionCursor data) {
            boolean isExport = true;
            String tempName = mAccount != null ? mAccount.getName() : TransactionType.getType(mTypeId).getName(mActivity, true);
            tempName += " " + MyCalendar.getDateText(new Date()) + ".xls";
            tempName = tempName.replace(":", "_").replace("/", ".");
            File mExternalStorageDirectory = Environment.getExternalStorageDirectory();
            File directory = new File(mExternalStorageDirectory.getAbsolutePath() + "/Home-Finance.org/Excel");

            // Creates the whole directory chain under external storage when it is missing.
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }

            File file = new File(directory, tempName);

            WorkbookSettings wbSettings = new WorkbookSettings();
            wbSettings.setLocale(Locale.getDefault());
            WritableWorkbook workbook;
            try {
                workbook = Workbook.createWorkbook(file, wbSettings);

                WritableSheet sheet = workbook.createSheet("MyShoppingList", 0);

                try {
                    // The header row is sheet row 0 with nine columns: date, type, account,
                    // category or target account, amount, currency, target amount, target currency
                    // and description.
                    sheet.addCell(new Label(0, 0, getString(R.string.date_text)));
                    sheet.addCell(new Label(1, 0, getString(R.string.transaction_type_button)));
                    sheet.addCell(new Label(2, 0, getString(R.string.account)));
                    sheet.addCell(new Label(3, 0, getString(R.string.category) + " / " + getString(R.string.account_to)));
                    sheet.addCell(new Label(4, 0, getString(R.string.amount_text)));
                    sheet.addCell(new Label(5, 0, getString(R.string.currency_)));
                    sheet.addCell(new Label(6, 0, getString(R.string.amount_to_text)));
                    sheet.addCell(new Label(7, 0, getString(R.string.currency_to)));
                    sheet.addCell(new Label(8, 0, getString(R.string.description)));
                    Transaction transaction;
                    if (data.moveToFirst()) {
                        do {
                            transaction = data.getTransaction();
                            int position = data.getPosition();
                            // Cursor position n is written to sheet row n + 1, below the header,
                            // so cursor row 0 lands in row 1.
                            sheet.addCell(new Label(0, position + 1, MyCalendar.getDateText(transaction.getDate()))); // column and row
                            sheet.addCell(new Label(1, position + 1, transaction.getTransactionType().getName(mActivity, false)));
                            sheet.addCell(new Label(2, position + 1, transaction.getAccount().getName()));
                            // Transfers fill column 3 with the target account and columns 6 and 7
                            // with the target amount and currency. Income and expense fill column
                            // 3 with the category. Other types leave these columns empty.
                            if (transaction.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
                                sheet.addCell(new Label(3, position + 1, transaction.getAccountTo().getName()));
                                BigDecimal big = new BigDecimal(transaction.getAmountTo()).setScale(2, RoundingMode.HALF_UP);
                                double number = big.doubleValue();
                                sheet.addCell(new jxl.write.Number(6, position + 1, number));
                                sheet.addCell(new Label(7, position + 1, transaction.getAccountTo().getCurrency().getShortName()));
                            } else if (transaction.getTransactionType().equals(TransactionType.INCOME)
                                    || transaction.getTransactionType().equals(TransactionType.EXPENSE)) {
                                sheet.addCell(new Label(3, position + 1, transaction.getCategory().getName()));
                            }
                            // Amounts are rounded to two decimals with HALF_UP before being
                            // written as numeric cells. For example, 3.14159 is written as 3.14.
                            BigDecimal big = new BigDecimal(transaction.getAmount()).setScale(2, RoundingMode.HALF_UP);
                            double number = big.doubleValue();
                            sheet.addCell(new jxl.write.Number(4, position + 1, number));
                            sheet.addCell(new Label(5, position + 1, transaction.getAccount().getCurrency().getShortName()));
                            sheet.addCell(new Label(8, position + 1, transaction.getDescription()));
                        } while (data.moveToNext());
                    }

                } catch (WriteException e) {
                    isExport = false;
                    e.printStackTrace();
                }

                // close runs even if write throws. An IOException from either call reaches the
                // outer catch, and a WriteException from close marks the export as failed.
                try {
                    workbook.write();
                } finally {
                    try {
                        workbook.close();
                    } catch (WriteException e) {
                        isExport = false;
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                isExport = false;
                e.printStackTrace();
            }

            nameFile = file.getAbsolutePath();

            return isExport;
        }

    }

    /**
     * Besides binding rows, it remembers the position of the last long-pressed row for
     * onContextItemSelected.
     */
    public class MyAdapter extends CursorAdapter {

        private int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public TransactionCursor getCursor() {
            // Exposes the base adapter's cursor as a TransactionCursor for the export task.
            return (TransactionCursor) mDataCursor;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = (LayoutInflater) mActivity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.transaction_list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            TransactionCursor mCursor = (TransactionCursor) getItem(position);
            final Transaction mTransaction = mCursor.getTransaction();
            final MyViewHolder viewHolder = (MyViewHolder) holder;

            viewHolder.mDate.setText(MyCalendar.getDateText(mTransaction.getDate()));

            // Rows other than income or expense show their type name in parentheses. Income and
            // expense rows show the account name with its parent, or an empty string when there is
            // no account.
            if (mTransaction.getTransactionType() != TransactionType.INCOME
                    && mTransaction.getTransactionType() != TransactionType.EXPENSE) {
                String type = mTransaction.getTransactionType().getName(mActivity, false);
                viewHolder.mTransactionType.setText("(" + type + ")");
            } else {
                String account = mTransaction.getAccount() != null ? mTransaction.getAccount().getNameWithParent() : "";
                viewHolder.mTransactionType.setText(account);
            }
            // Transfers get a fixed icon. Balance adjustments and opening balances use the account
            // image. Other types use the category image only when a category is set.
            if (mTransaction.getTransactionType() == TransactionType.MONEY_TRANSFER) {
                viewHolder.mIV.setImageResource(R.drawable.act_transfer);
            } else if (mTransaction.getTransactionType() == TransactionType.BALANCE_ADJUSTMENT
                    || mTransaction.getTransactionType() == TransactionType.OPENING_BALANCE) {

                viewHolder.mIV.setImageBitmap(CommonUtils.getImageBitmap(mTransaction.getAccount().getImage()));
            } else {
                if (mTransaction.getCategory() != null) {
                    viewHolder.mIV.setImageBitmap(CommonUtils.getImageBitmap(mTransaction.getCategory().getImage()));
                }
            }

            // A transfer shows "from > to" for both the accounts and the amounts. Adjustments show
            // the account name and amount. Categorized rows show "Parent: Child" plus the trimmed
            // description in parentheses when it is not blank, so "Food", "Cafe" and " lunch "
            // give "Food: Cafe (lunch)".
            if (mTransaction.getTransactionType() == TransactionType.MONEY_TRANSFER) {
                String description = mTransaction.getAccount().getName() + " > " + mTransaction.getAccountTo().getName();
                viewHolder.mDescription.setText(description);

                String amount = mTransaction.getAmountWithCurrency();
                amount += " > " + mTransaction.getAmountToWithCurrency();
                viewHolder.mAmount.setText(amount);
            } else if (mTransaction.getTransactionType() == TransactionType.BALANCE_ADJUSTMENT
                    || mTransaction.getTransactionType() == TransactionType.OPENING_BALANCE) {

                viewHolder.mDescription.setText(mTransaction.getAccount().getName());

                try {
                    String amount = mTransaction.getAmountWithCurrency();
                    viewHolder.mAmount.setText(amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                if (mTransaction.getCategory() != null) {
                    String category;

                    if (mTransaction.getCategory().getParent() != null) {
                        category = mTransaction.getCategory().getParent().getName() + ": " + mTransaction.getCategory().getName();
                    } else {
                        category = mTransaction.getCategory().getName();
                    }

                    if (mTransaction.getDescription() != null && !mTransaction.getDescription().trim().isEmpty()) {
                        category += " (" + mTransaction.getDescription().trim() + ")";
                    }

                    viewHolder.mDescription.setText(category);

                    try {
                        // The amount uses the transaction's own currency and falls back to the
                        // account's currency when the transaction has none.
                        Currency currency = mTransaction.getCurrency() == null ? mTransaction.getAccount().getCurrency() : mTransaction.getCurrency();
                        String amount = CommonUtils.getAmountWithCurrency(mTransaction.getAmount(), currency);
                        viewHolder.mAmount.setText(amount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            switch (mTransaction.getTransactionType()) {
                case INCOME:
                    viewHolder.mAmount.setTextColor(ImageUtils.getColor(R.color.green_dark));
                    break;
                case EXPENSE:
                    viewHolder.mAmount.setTextColor(ImageUtils.getColor(R.color.red_dark));
                    break;
                case MONEY_TRANSFER:
                    viewHolder.mAmount.setTextColor(ImageUtils.getColor(R.color.blue));
                    break;
                default:
                    // Restores the colours captured when the holder was created. Holders are
                    // reused, so a row could otherwise keep the green, red or blue of an earlier
                    // row.
                    viewHolder.mAmount.setTextColor(viewHolder.mAmountColors);
                    break;
            }

            viewHolder.mLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("com.garlatro.homefinance.transaction_id", mTransaction.getId());
                    mCallBacks.openTransactionFragment(TransactionsListFragment.this, b);
                }
            });
            viewHolder.mLinearLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false lets the long press go on to open the context menu, whose
                    // handler then reads this position.
                    setPosition(viewHolder.getLayoutPosition());
                    return false;
                }
            });

            initPopupMenu(viewHolder.mPopupMenuTextView, mTransaction);

        }

        /**
         * The popup is bound to the row's transaction object directly, so unlike the context menu
         * it does not depend on the stored position.
         */
        private void initPopupMenu(final TextView popupmenu, final Transaction transaction) {
            popupmenu
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(mActivity, popupmenu);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.transaction_list_item_context, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    checkMenu(item, transaction);
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    }
            );
        }

        @Override
        public void onViewRecycled(ViewHolder recycledHolder) {
            MyViewHolder holder = (MyViewHolder) recycledHolder;
            holder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(holder);
        }

        /**
         * Each holder registers itself as the context-menu creator for its row view.
         */
        public class MyViewHolder extends ViewHolder implements OnCreateContextMenuListener {
            final TextView mDate;
            public final TextView mAmount;
            public final TextView mDescription;
            final TextView mTransactionType;
            public final View mLinearLayout;
            final ImageView mIV;
            final TextView mPopupMenuTextView;
            final ColorStateList mAmountColors;

            public MyViewHolder(View view) {
                super(view);

                mAmount = (TextView) view.findViewById(R.id.transaction_list_item_amountTextView);
                // Captured before any binding changes the colour, so it holds the layout's default
                // colours for the default case in onBindViewHolder.
                mAmountColors = mAmount.getTextColors();
                mDate = (TextView) view.findViewById(R.id.transaction_list_item_dateTextView);
                mDescription = (TextView) view.findViewById(R.id.transaction_list_item_descriptionTextView);
                mTransactionType = (TextView) view.findViewById(R.id.transaction_list_item_transactionTyprTextView);
                mLinearLayout = view.findViewById(R.id.list_item_transaction);
                mIV = (ImageView) view.findViewById(R.id.category_imageView);
                mPopupMenuTextView = (TextView) view.findViewById(R.id.popupMenu_TextView);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenuInfo menuInfo) {


                // Uses the same menu resource as the row popup, so both menus offer the items that
                // checkMenu handles.
                MenuInflater inflater = mActivity.getMenuInflater();
                inflater.inflate(R.menu.transaction_list_item_context, menu);

            }

        }

    }

}
