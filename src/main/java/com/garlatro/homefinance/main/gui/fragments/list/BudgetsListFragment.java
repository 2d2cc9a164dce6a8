/*
 * Shows how spending or income compares with budget plans for each category over a chosen period,
 * with income, expense and net totals in the main currency above the list. The plan cursor comes
 * from CategoriesPlanTurnoverCursorLoader, and onLoadFinished turns it into rows in three steps.
 * fillCategoryPlans scales each plan to the part that overlaps the selected period, and
 * fillCategoryFacts adds the matching actual amounts, converted into the plan's currency. Entries
 * are then rolled up to the hierarchy level set by mParent_id, filtered, sorted and handed to
 * MyAdapter. Separately, each updateList call starts a FillTotal task that recomputes the header
 * totals. Tapping a row opens a deeper level of this list, a new budget form or the budgets of one
 * category.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.ArrayAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.CategoriesPlanTurnoverCursor;
import com.garlatro.homefinance.main.enums.TransactionKind;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.BudgetFragment;
import com.garlatro.homefinance.main.objects.CategoriesPlanTurnover;
import com.garlatro.homefinance.main.objects.CategoryPlan;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;
import com.garlatro.homefinance.main.utils.tables.TableValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Receives loader callbacks for the plan cursor and PeriodButton.Period notifications through
 * periodUpdated. It is also the click listener for the six income and expense header cells that
 * switch which side the list shows.
 */
public class BudgetsListFragment extends MyListFragmentSelectable implements LoaderManager.LoaderCallbacks<Cursor>, PeriodButton.Period, View.OnClickListener {
    /**
     * Argument key for the parent category id. When it is present, only the direct children of
     * that category are listed. The same key is passed to BudgetsByCategoryListFragment.
     */
    private static final String EXTRA_CATEGORY_ID = "com.garlatro.homefinance.main.gui.fragments.list.category";

    /**
     * Back stack tag made distinct per instance by appending the creation time in milliseconds, so
     * several nested instances of this fragment get separate back stack entries.
     */
    final private String mBackStack = "BudgetsListFragment" + Calendar.getInstance().getTimeInMillis();
    private PeriodButton mPeriodButton;
    private TypeOfPeriod mTypeOfPeriod;
    /**
     * Null for the top-level list, otherwise the id of the category whose direct children are
     * shown. It is passed to the loader and steers both getParent and the level filter in
     * fillCategoryFacts.
     */
    private String mParent_id;
    private TextView mEmptyTV;
    private MyAdapter mAdapter;
    /**
     * Period used to scale plans in fillCategoryPlans. periodUpdated copies it from mPeriodButton,
     * and onActivityResult sets it for custom periods.
     */
    private Calendar mBeginPeriod, mEndPeriod;
    /**
     * Selects which side the list shows. It starts as EXPENSE, can be overridden by arguments, and
     * is switched by taps on the header cells in onClick.
     */
    private TransactionType mTransactionType = TransactionType.EXPENSE;
    private TextView mExpenseTextView;
    private TextView mPlanExpenseTextView;
    private TextView mFactExpenseTextView;
    private TextView mIncomeTextView;
    private TextView mPlanIncomeTextView;
    private TextView mFactIncomeTextView;
    private TextView mPlanTotalTetView;
    private TextView mFactTotalTextView;
    /**
     * Mirrors the "pref_budget_show_only_plans" preference. When it is true, rows whose summed
     * plan is zero are dropped in fillCategoryFacts.
     */
    private boolean mShowOnlyPlans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments are present when another instance of this list opens a child level. They carry
        // the parent id, period, period type and transaction type. Without arguments the list
        // starts on the current month.
        Bundle arg = getArguments();
        if (arg != null) {
            //Если был вызов со списка категорий

            mParent_id = arg.getString(EXTRA_CATEGORY_ID);

            Calendar begin_period = Calendar.getInstance();
            Calendar end_period = Calendar.getInstance();
            // Both bounds use Bundle.getLong, so a missing key yields 0 ms.
            begin_period.setTimeInMillis(arg.getLong("com.garlatro.homefinance.begin_period", 0L));
            end_period.setTimeInMillis(arg.getLong("com.garlatro.homefinance.end_period"));
            mBeginPeriod = begin_period;
            mEndPeriod = end_period;
            // The period type falls back to the MONTH id when the key is absent.
            mTypeOfPeriod = TypeOfPeriod.getType(arg.getInt("com.garlatro.homefinance.type_of_period", TypeOfPeriod.MONTH.getId()));
            mTransactionType = TransactionType.getType(arg.getInt("com.garlatro.homefinance.transaction_type_id"));
        } else {
            //Если был вызов из меню
            mTypeOfPeriod = TypeOfPeriod.MONTH;
            mBeginPeriod = MyCalendar.getBeginMonth(Calendar.getInstance());
            mEndPeriod = MyCalendar.getEndMonth(Calendar.getInstance());
        }
        setHasOptionsMenu(true);

        // The instance is kept across configuration changes, so mPeriodButton, mAdapter and the
        // other fields survive while the view is rebuilt in onCreateView.
        setRetainInstance(true);
        mAdapter = new MyAdapter();

        // Restores the "show only plans" choice stored by onOptionsItemSelected under the same
        // preference file and key.
        SharedPreferences myPref = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        mShowOnlyPlans = myPref.getBoolean("pref_budget_show_only_plans", false);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The action bar is configured before the layout is inflated.
        fillActionBar();
        View myView = inflater.inflate(R.layout.budgets_list, null);
        //Установим период по которому формируем список
        if (mPeriodButton == null) {
            if (mBeginPeriod == null) {
                mPeriodButton = new PeriodButton(mActivity, myView, this);
            } else {
                mPeriodButton = new PeriodButton(mActivity, myView, mTypeOfPeriod, mBeginPeriod, mEndPeriod, this);
            }
        } else {
            mPeriodButton = new PeriodButton(mActivity, myView, mPeriodButton.getTypeOfPeriod(), mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod(), this);
        }

        mExpenseTextView = myView.findViewById(R.id.expanse_textView);
        mPlanExpenseTextView = myView.findViewById(R.id.planExpense_textView);
        mFactExpenseTextView = myView.findViewById(R.id.factExpense_textView);
        mIncomeTextView = myView.findViewById(R.id.income_textView);
        mPlanIncomeTextView = myView.findViewById(R.id.planIncome_textView);
        mFactIncomeTextView = myView.findViewById(R.id.factIncome_textView);
        mPlanTotalTetView = myView.findViewById(R.id.planTotal_tetView);
        mFactTotalTextView = myView.findViewById(R.id.factTotal_textView);

        TextView currencyTextView = (TextView) myView.findViewById(R.id.currency_textView);
        // The header totals are computed in the main currency (see FillTotal), so its symbol is
        // shown once here.
        currencyTextView.setText("(" + AppManager.getMainCurrency().getSymbolFull() + ")");

        mEmptyTV = (TextView) myView.findViewById(R.id.empty);

        View addButton = myView.findViewById(R.id.add_fabView);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewItem();
            }
        });

        RecyclerView mRecycleView = (RecyclerView) myView.findViewById(R.id.recycleView);
        // The scroll listener is given the add button so scrolling the list can act on it.
        ScrollRecyclerViewListener fabScrollListener = new ScrollRecyclerViewListener(addButton);
        mRecycleView.addOnScrollListener(fabScrollListener);
        mRecycleView.setHasFixedSize(true);
        RecyclerView.LayoutManager myLayoutManager = new LinearLayoutManager(mActivity);
        mRecycleView.setLayoutManager(myLayoutManager);
        mRecycleView.setAdapter(mAdapter);
        // Loader id 0 is used everywhere. initLoader reuses an existing loader, while
        // restartLoader in updateList and onClick replaces it so new parameters take effect.
        LoaderManager myLoaderManager = getLoaderManager();
        myLoaderManager.initLoader(0, null, this);

        // Shades the header cells for the current side before their click listeners are attached.
        updateTableVies();
        setOnClickListeners();

        return myView;
    }

    /**
     * Gives the three expense cells grey_light and the three income cells the card background when
     * EXPENSE is selected, and swaps the colours for INCOME. The selected side therefore always
     * appears shaded.
     */
    private void updateTableVies() {
        int expansePressedColor;
        int expenseUnpressedColor;
        if (mTransactionType.equals(TransactionType.EXPENSE)) {
            expansePressedColor = ImageUtils.getColor(R.color.grey_light);
            expenseUnpressedColor = ImageUtils.getColor(R.color.cardview_light_background);
        } else {
            expansePressedColor = ImageUtils.getColor(R.color.cardview_light_background);
            expenseUnpressedColor = ImageUtils.getColor(R.color.grey_light);
        }
        mExpenseTextView.setBackgroundColor(expansePressedColor);
        mPlanExpenseTextView.setBackgroundColor(expansePressedColor);
        mFactExpenseTextView.setBackgroundColor(expansePressedColor);
        mIncomeTextView.setBackgroundColor(expenseUnpressedColor);
        mPlanIncomeTextView.setBackgroundColor(expenseUnpressedColor);
        mFactIncomeTextView.setBackgroundColor(expenseUnpressedColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_budget_list, menu);

        // The checkbox item reflects the persisted flag. It is only ever set to checked here,
        // because a freshly inflated item starts unchecked.
        MenuItem item = menu.findItem(R.id.menu_item_show_only_plans);
        if (mShowOnlyPlans) {
            item.setChecked(true);
        }
    }

    /**
     * The context menu carries no row position, so the row is taken from the position the adapter
     * recorded on the last long press.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Category category;
        int position;
        try {
            position = mAdapter.getPosition();
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }
        // The adapter holds CategoryPlan rows, so the cast matches what onLoadFinished hands to
        // mAdapter.change.
        CategoryPlan mySelected = (CategoryPlan) mAdapter.getItem(position);

        switch (item.getItemId()) {
            case R.id.menu_item_delete_ctx:
                category = mySelected.getCategory();
                // Removes the budgets of that category over the displayed period, then reloads
                // both the list and the totals.
                AppManager.deleteBudgets(category, mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod());
                updateList();
                Toast.makeText(mActivity, R.string.deleted, Toast.LENGTH_SHORT).show();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // After the delete is handled, the base class result is still returned.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_create_budgets:
                // Asks AppManager to create budgets from planned transactions for the displayed
                // period and period type, then reloads.
                AppManager.createBudgetsByPlannedTransaction(mPeriodButton.getBeginPeriod().getTimeInMillis(), mPeriodButton.getEndPeriod().getTimeInMillis(), mPeriodButton.getTypeOfPeriod());
                updateList();
                return true;
            case R.id.menu_item_show_only_plans:
                // The new checked state is the inverse of the stored flag. It is then saved with
                // apply, which writes asynchronously, and the list is rebuilt so the zero-plan
                // filter takes effect.
                item.setChecked(!mShowOnlyPlans);
                mShowOnlyPlans = item.isChecked();
                SharedPreferences myPref = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = myPref.edit();
                e.putBoolean("pref_budget_show_only_plans", mShowOnlyPlans);
                e.apply();
                updateList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The loader receives the period and transaction type when it is created, so it has to be
     * restarted after any change. Every call also starts a new FillTotal task, so several can run
     * at once if calls come quickly.
     */
    @Override
    public void updateList() {
        getLoaderManager().restartLoader(0, null, this);
        FillTotal fillTotals = new FillTotal(mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod());
        fillTotals.execute();
        // On tablets the action bar is set up again on every refresh, with the same settings used
        // by fillActionBar.
        if (AppManager.get().isTablet()) {
            ActionBar myActionBar = mActivity.getSupportActionBar();
            if (myActionBar != null) {
                myActionBar.setDisplayHomeAsUpEnabled(true);
                myActionBar.setTitle(R.string.budgets);
                myActionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
            }
        }
    }

    /**
     * Opens a BudgetFragment through the host callbacks, passing on the bundle prepared by
     * createNewItem or returnResult.
     */
    @Override
    protected void onItemSelected(Bundle bundle) {
        BudgetFragment fragment = new BudgetFragment();
        mCallBacks.onItemSelected(this, fragment, bundle);
    }

    @Override
    protected void fillActionBar() {
        ActionBar myActionBar = mActivity.getSupportActionBar();
        if (myActionBar != null) {
            myActionBar.setDisplayHomeAsUpEnabled(true);
            myActionBar.setTitle(R.string.budgets);
            myActionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
    }

    /**
     * Creating a budget requires a silver or gold subscription. Otherwise a purchase prompt is
     * shown. The new budget form receives only the current transaction type.
     */
    @Override
    protected void createNewItem() {
        if (AppManager.get().getSubscriptios().isSilverOrGold()) {
            Bundle b = new Bundle();
            b.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionType.getId());
            onItemSelected(b);
        } else {
            CommonUtils.alertBuy(mActivity, mActivity.getString(R.string.functionality_not_available_title), mActivity.getString(R.string.functionality_not_available_text));
        }
    }

    /**
     * Rows are routed through the CategoryPlan overload below from the adapter's click listener,
     * so this base hook does nothing here.
     */
    @Override
    protected void returnResult(AbstractItem myRow) {
    }
    
    /**
     * Chooses one of three destinations. A category with children opens a deeper level of this
     * list. A category with no plan opens a new budget form prefilled from the actual amount. Any
     * other category opens the list of its budgets.
     */
    private void returnResult(CategoryPlan categoryPlan) {
       
        if (categoryPlan.getCategory().isHasChild()) {
            //Добавляем фрагмент со списком
            Bundle args = new Bundle();
            args.putString(EXTRA_CATEGORY_ID, categoryPlan.getCategory().getId());
            args.putLong("com.garlatro.homefinance.begin_period", mPeriodButton.getBeginPeriod().getTimeInMillis());
            args.putLong("com.garlatro.homefinance.end_period", mPeriodButton.getEndPeriod().getTimeInMillis());
            // The child level inherits the period, period type and transaction type, so it opens
            // on the same view of the data.
            args.putInt("com.garlatro.homefinance.type_of_period", mTypeOfPeriod.getId());
            args.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionType.getId());
            BudgetsListFragment fragment = new BudgetsListFragment();
            fragment.setArguments(args);
            // The target fragment and request code are passed on, so a result still reaches
            // whoever opened this list.
            fragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            // Replaces the master container and records the child's own back stack tag, so Back
            // returns to this level.
            getFragmentManager().beginTransaction()
                    .addToBackStack(fragment.getBackStack())
                    .replace(R.id.masterFragmentContainer, fragment)
                    .commit();
        } else if (categoryPlan.getPlan() == 0) {
            Bundle b = new Bundle();
            b.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionType.getId());
            b.putString("com.garlatro.homefinance.category_id", categoryPlan.getCategory().getId());
            // The actual amount spent or earned so far is offered as the starting budget amount.
            b.putDouble("com.garlatro.homefinance.amount", categoryPlan.getFact());
            // Dates are passed only for non-CUSTOM periods. For a CUSTOM period the form receives
            // only the category, type and amount.
            if (!mPeriodButton.getTypeOfPeriod().equals(TypeOfPeriod.CUSTOM)) {
                b.putLong("com.garlatro.homefinance.begin_period", mPeriodButton.getBeginPeriod().getTimeInMillis());
                b.putLong("com.garlatro.homefinance.end_period", mPeriodButton.getEndPeriod().getTimeInMillis());
                b.putInt("com.garlatro.homefinance.type_of_period", mTypeOfPeriod.getId());
            }
            onItemSelected(b);
        } else {
            // Reached when the summed plan is non-zero. Only the category id is passed, with no
            // period or transaction type.
            Bundle args = new Bundle();
            args.putString(EXTRA_CATEGORY_ID, categoryPlan.getCategory().getId());
            BudgetsByCategoryListFragment budgetsByCategoryListFragment = new BudgetsByCategoryListFragment();
            budgetsByCategoryListFragment.setArguments(args);
            budgetsByCategoryListFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            getFragmentManager().beginTransaction()
                    .addToBackStack(budgetsByCategoryListFragment.getBackStack())
                    .replace(R.id.masterFragmentContainer, budgetsByCategoryListFragment)
                    .commit();
        }
    }

    /**
     * Reloads each time the fragment becomes visible, for example after returning from a budget
     * form, so new or edited budgets appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    /*
        Возвращам для фрагмента тэг, по которому он вызывался из стека фрагментов
     */
    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public void periodUpdated() {
        // The fields are updated before updateList because fillCategoryPlans scales plans by
        // mBeginPeriod and mEndPeriod rather than by the button's dates.
        mBeginPeriod = mPeriodButton.getBeginPeriod();
        mEndPeriod = mPeriodButton.getEndPeriod();
        updateList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 0 equals Activity.RESULT_CANCELED, so a cancelled picker changes
        // nothing.
        if (resultCode == 0)
            return;

        if (resultCode == android.app.Activity.RESULT_OK) {

            // Only the period picker result is handled. A CUSTOM choice supplies explicit bounds
            // in its extras, while other types let the button work out its own dates from the
            // type.
            if (requestCode == AppContext.REQUEST_TYPE_OF_PERIOD) {
                mTypeOfPeriod = TypeOfPeriod.getType(data.getIntExtra("com.garlatro.homefinance.type_of_period", 0));
                if (mTypeOfPeriod.equals(TypeOfPeriod.CUSTOM)) {
                    long beginPeriod = data.getLongExtra("com.garlatro.homefinance.begin_period", 0L);
                    long endPeriod = data.getLongExtra("com.garlatro.homefinance.end_period", 0L);
                    mBeginPeriod = Calendar.getInstance();
                    mEndPeriod = Calendar.getInstance();
                    mBeginPeriod.setTimeInMillis(beginPeriod);
                    mEndPeriod.setTimeInMillis(endPeriod);
                    mPeriodButton.setTypeOfPeriod(mTypeOfPeriod, mBeginPeriod, mEndPeriod);
                } else {
                    mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
                }
            }
        }
    }

    private void setOnClickListeners() {
        mExpenseTextView.setOnClickListener(this);
        mFactExpenseTextView.setOnClickListener(this);
        mPlanExpenseTextView.setOnClickListener(this);
        mIncomeTextView.setOnClickListener(this);
        mFactIncomeTextView.setOnClickListener(this);
        mPlanIncomeTextView.setOnClickListener(this);
    }

    /**
     * The header only switches which side the list shows. Because FillTotal already covers both
     * income and expense, only the loader is restarted and not the totals, and then the shading is
     * redrawn.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.expanse_textView:
            case R.id.planExpense_textView:
            case R.id.factExpense_textView:
                mTransactionType = TransactionType.EXPENSE;
                break;
            case R.id.income_textView:
            case R.id.planIncome_textView:
            case R.id.factIncome_textView:
                mTransactionType = TransactionType.INCOME;
                break;
        }
        getLoaderManager().restartLoader(0, null, this);
        updateTableVies();
    }

    /**
     * The loader receives the parent id, the button's dates and the transaction type at
     * construction. Any change to them is only picked up after restartLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CategoriesPlanTurnoverCursorLoader(mActivity, mParent_id, mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod(), mTransactionType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<CategoryPlan> categories = new ArrayList<>();
        // Plans must be collected first, because fillCategoryFacts matches actual rows against
        // their periods. The cast relies on the loader returning a CategoriesPlanTurnoverCursor.
        fillCategoryPlans(categories, (CategoriesPlanTurnoverCursor) data);
        List<CategoryPlan> categoriesResult = fillCategoryFacts(categories);


        mAdapter.change(categoriesResult);
        // The empty-state text is shown only when filtering and roll-up leave no rows.
        if (categoriesResult.size() > 0) {
            mEmptyTV.setVisibility(View.GONE);
        } else {
            mEmptyTV.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each actual row carries category, currency, period timestamp, amount and count. Its amount
     * is added to every plan entry of the same category whose begin to end range contains the
     * timestamp, and several entries can receive it. Rows matching no plan become separate
     * plan-less entries. All entries are then rolled up to the current hierarchy level and merged
     * per category and currency.
     */
    private List<CategoryPlan> fillCategoryFacts(List<CategoryPlan> categories) {
        List<CategoryPlan> categoriesResult = new ArrayList<CategoryPlan>();
        final TableValues tableValues = AppManager.get().getAllCategoriesFact(mPeriodButton.getBeginPeriod().getTimeInMillis(), mPeriodButton.getEndPeriod().getTimeInMillis(), mTransactionType);
        for (TableValues.Row row : tableValues.getTable()) {
            long period = (long) row.getValue("period");
            // The casts assume getAllCategoriesFact stores period as a long, amount as a double
            // and count as an int.
            double fact = (double) row.getValue("amount");
            boolean notFound = true;
            for (CategoryPlan category : categories) {
                if (row.getValue("category").equals(category.getCategory().getId())) {
                    if (category.getBeginPeriod() <= period && category.getEndPeriod() >= period) {
                        double amount = fact;
                        // Converts into the plan's currency using rates taken at the row's date:
                        // fact × rateFact × nominalPlan ÷ (ratePlan × nominalFact), rounded to two
                        // decimals half-up. For example, 100 at rate 90 per 1 unit into a currency
                        // at rate 30 per 10 units gives 100 × 90 × 10 ÷ (30 × 1) = 3000.00.
                        if (!row.getValue("currency").equals(category.getCurrency().getId())) {
                            //Переводим валюты
                            Currency currencyFact = AppManager.get().getCurrency((String) row.getValue("currency"), new Date(period));
                            Currency currencyPlan = AppManager.get().getCurrency(category.getCurrency().getId(), new Date(period));
                            double res = (fact * currencyFact.getCurrentRate() * currencyPlan.getCurrentNominal()) / (currencyPlan.getCurrentRate() * currencyFact.getCurrentNominal());
                            amount = new BigDecimal(res).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        }
                        // Matched rows add only their amount. The count shown for such an entry
                        // comes from the plan cursor's line count.
                        category.setFact(category.getFact() + amount);
                        notFound = false;
                    }
                }
            }
            // Actual amounts outside every plan's period still appear, as entries with a zero plan
            // in the main currency and their own count. The same currency conversion is applied
            // when the row's currency differs from the main one.
            if (notFound) {
                Category category = AppManager.get().getCategory((String) row.getValue("category"));
                Currency currencyFact = AppManager.get().getCurrency((String) row.getValue("currency"), new Date(period));
                Currency currencyPlan = AppManager.get().getCurrency(AppManager.getMainCurrency().getId(), new Date(period));
                if (!currencyFact.getId().equals(currencyPlan.getId())) {
                    double res = (fact * currencyFact.getCurrentRate() * currencyPlan.getCurrentNominal()) / (currencyPlan.getCurrentRate() * currencyFact.getCurrentNominal());
                    fact = new BigDecimal(res).setScale(2, RoundingMode.HALF_UP).doubleValue();
                }
                int count = (int) row.getValue("count");
                CategoryPlan categoryPlan = new CategoryPlan(category, currencyPlan, 0d, fact, count);
                categories.add(categoryPlan);
            }
        }
        //Назначим каждой категории ее уровень иерархии
        for (CategoryPlan categoryPlan : categories) {
            Category parent = getParent(categoryPlan.getCategory());
            categoryPlan.setParentCategory(parent);
        }
        //Выберем с учетом текущего уровня иерархии
        for (CategoryPlan category : categories) {
            // At the top level every entry is kept. In a drill-down, only entries whose level
            // category is a direct child of mParent_id are kept. Entries whose chain never reaches
            // mParent_id end at a root, whose parent is null, and are dropped.
            if (mParent_id == null || (category.getParentCategory().getParent() != null && category.getParentCategory().getParent().getId().equals(mParent_id))) {
                boolean notFound = true;
                // Entries are merged when they share both the level category and the currency, so
                // plans in different currencies stay as separate rows. Plan, actual amount and
                // count are summed.
                for (CategoryPlan plan : categoriesResult) {
                    if (category.getParentCategory().getId().equals(plan.getCategory().getId()) && category.getCurrency().getId().equals(plan.getCurrency().getId())) {
                        plan.setPlan(plan.getPlan() + category.getPlan());
                        plan.setFact(plan.getFact() + category.getFact());
                        plan.setCount(plan.getCount() + category.getCount());
                        notFound = false;
                    }
                }
                if (notFound) {
                    categoriesResult.add(new CategoryPlan(category.getParentCategory(), category.getCurrency(), category.getPlan(), category.getFact(), category.getCount()));
                }
            }
        }
        // Walks backwards so that removing an element does not shift the indices still to be
        // visited.
        if (mShowOnlyPlans) {
            for (int i = categoriesResult.size() - 1; i >= 0; i--) {
                if (categoriesResult.get(i).getPlan() == 0) {
                    categoriesResult.remove(i);
                }
            }
        }
        // Final order comes from CategoryPlan.fileComparator.
        Collections.sort(categoriesResult, CategoryPlan.fileComparator);
        return categoriesResult;
    }

    /**
     * Top level: climbs to the root. Drill-down: climbs until it reaches a category whose parent
     * is mParent_id, or a root if the chain never passes it. For Food > Groceries > Dairy with
     * mParent_id set to Food's id, Dairy leads to Groceries. With mParent_id null, Dairy leads to
     * Food.
     */
    private Category getParent(Category category) {
        if (mParent_id == null && category.getParent() == null) {
            return category;
        } else if (mParent_id == null) {
            return getParent(category.getParent());
        } else {
            if (category.getParent() != null && category.getParent().getId().equals(mParent_id)) {
                return category;
            } else {
                if (category.getParent() == null){
                    return category;
                } else {
                    return getParent(category.getParent());
                }
            }
        }
    }

    /**
     * For each plan row, scales the amount to the part of its date range that falls inside the
     * selected period, counting days with MyCalendar.countDayInPeriod. It also records the clipped
     * range that fillCategoryFacts matches against. Rows with the same category, currency and
     * clipped range are summed into one entry.
     */
    private void fillCategoryPlans(List<CategoryPlan> categories, CategoriesPlanTurnoverCursor mData) {
        if (mData.getCount() > 0) {
            mData.moveToFirst();
            // These bounds are declared outside the loop, so their values carry over from one row
            // to the next.
            long beginPeriod = 0, endPeriod = 0;
            do {
                boolean needAdd = true;
                CategoriesPlanTurnover categoriesPlanTurnover = mData.getCategoriesPlanTurnover();
                double plan = categoriesPlanTurnover.getAmount();
                // Entered when the plan's start or end lies outside the selected period. The three
                // cases below each scale the amount by overlap days ÷ plan days.
                if (!MyCalendar.dateInPeriod(categoriesPlanTurnover.getBeginDate(), mBeginPeriod, mEndPeriod) || !MyCalendar.dateInPeriod(categoriesPlanTurnover.getEndDate(), mBeginPeriod, mEndPeriod)) {
                    // The plan starts before the period and ends inside it. If the plan spans 30
                    // days and the overlap is 10, a plan of 3000 becomes 3000 ÷ 30 × 10 = 1000.
                    if (MyCalendar.dateInPeriod(categoriesPlanTurnover.getEndDate(), mBeginPeriod, mEndPeriod)) {
                        //2   |______________|
                        // |______________|     3
                        double countDayAllPeriod = MyCalendar.countDayInPeriod(categoriesPlanTurnover.getBeginDate(), categoriesPlanTurnover.getEndDate());
                        double countDayFactPeriod = MyCalendar.countDayInPeriod(mBeginPeriod, categoriesPlanTurnover.getEndDate());
                        plan = plan / countDayAllPeriod * countDayFactPeriod;
                        beginPeriod = mBeginPeriod.getTimeInMillis();
                        endPeriod = categoriesPlanTurnover.getEndDate().getTimeInMillis();
                    } else {
                        // The plan starts inside the period and runs past its end, so the overlap
                        // is counted from the plan's start to the period's end.
                        if (MyCalendar.dateInPeriod(categoriesPlanTurnover.getBeginDate(), mBeginPeriod, mEndPeriod)) {
                            //3      |______________| 2
                            // |______________|
                            double countDayAllPeriod = MyCalendar.countDayInPeriod(categoriesPlanTurnover.getBeginDate(), categoriesPlanTurnover.getEndDate());
                            double countDayFactPeriod = MyCalendar.countDayInPeriod(categoriesPlanTurnover.getBeginDate(), mEndPeriod);
                            plan = plan / countDayAllPeriod * countDayFactPeriod;
                            beginPeriod = categoriesPlanTurnover.getBeginDate().getTimeInMillis();
                            endPeriod = mEndPeriod.getTimeInMillis();
                        } else {
                            // The selected period lies entirely within the plan, so the overlap is
                            // the whole selected period.
                            if (MyCalendar.dateInPeriod(mBeginPeriod, categoriesPlanTurnover.getBeginDate(), categoriesPlanTurnover.getEndDate())
                                    && MyCalendar.dateInPeriod(mEndPeriod, categoriesPlanTurnover.getBeginDate(), categoriesPlanTurnover.getEndDate())) {
                                //3     |______________| 3
                                // |____________________|
                                double countDayAllPeriod = MyCalendar.countDayInPeriod(categoriesPlanTurnover.getBeginDate(), categoriesPlanTurnover.getEndDate());
                                double countDayFactPeriod = MyCalendar.countDayInPeriod(mBeginPeriod, mEndPeriod);
                                plan = plan / countDayAllPeriod * countDayFactPeriod;
                                beginPeriod = mBeginPeriod.getTimeInMillis();
                                endPeriod = mEndPeriod.getTimeInMillis();
                            }
                        }
                    }
                } else {
                    // The plan lies fully inside the period and keeps its full amount and its own
                    // dates.
                    beginPeriod = categoriesPlanTurnover.getBeginDate().getTimeInMillis();
                    endPeriod = categoriesPlanTurnover.getEndDate().getTimeInMillis();
                }

                for (CategoryPlan plans : categories) {
                    long beginPeriodMax, endPeriodMin;

                    // The clipped range is the later of the two starts and the earlier of the two
                    // ends. It is compared with the stored ranges to decide whether this row
                    // merges into an existing entry.
                    if (categoriesPlanTurnover.getBeginDate().before(mBeginPeriod)) {
                        beginPeriodMax = mBeginPeriod.getTimeInMillis();
                    } else {
                        beginPeriodMax = categoriesPlanTurnover.getBeginDate().getTimeInMillis();
                    }

                    if (categoriesPlanTurnover.getEndDate().before(mEndPeriod)) {
                        endPeriodMin = categoriesPlanTurnover.getEndDate().getTimeInMillis();
                    } else {
                        endPeriodMin = mEndPeriod.getTimeInMillis();
                    }

                    if (plans.getCategory().getId().equals(categoriesPlanTurnover.getCategory().getId())
                            && plans.getCurrency().getId().equals(categoriesPlanTurnover.getCurrency().getId())
                            && plans.getBeginPeriod() == beginPeriodMax
                            && plans.getEndPeriod() == endPeriodMin) {

                        plans.setPlan(plans.getPlan() + plan);
                        needAdd = false;
                    }
                }

                // No entry matched, so a new one is added with the scaled amount, the range chosen
                // above and the row's line count.
                if (needAdd) {
                    categories.add(new CategoryPlan(categoriesPlanTurnover.getCategory(), categoriesPlanTurnover.getCurrency(), plan, beginPeriod, endPeriod, categoriesPlanTurnover.getCountLines()));
                }
            } while (mData.moveToNext());
        }
    }

    /**
     * Drops the rows when the loader's cursor is released.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        List<CategoryPlan> myTransactions = new ArrayList<>();
        mAdapter.change(myTransactions);
    }

    /**
     * Besides binding rows, it keeps the position of the last long-pressed row for
     * onContextItemSelected.
     */
    public class MyAdapter extends ArrayAdapter {

        private int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.category_plan_list_item, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * The fill percentage is fact × 100 ÷ plan, truncated. For example, 750 of 1000 gives 75.
         * A zero plan gives 0, and overruns above 100 are passed to the ProgressBar unchanged.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final CategoryPlan categoryPlan = (CategoryPlan) getItem(position);
            final MyViewHolder viewHolder = (MyViewHolder) holder;
            if (categoryPlan == null) {
                return;
            }
            viewHolder.mCategory.setText(categoryPlan.getCategory().getName());

            String budgetFormatted = CommonUtils.getAmountWithCurrency(categoryPlan.getPlan(), categoryPlan.getCurrency());
            viewHolder.mAmountPlan.setText(budgetFormatted);

            String factFormatted = CommonUtils.getAmountWithCurrency(categoryPlan.getFact(), categoryPlan.getCurrency());
            viewHolder.mAmountFact.setText(factFormatted);

            int progress;
            if (categoryPlan.getPlan() == 0) {
                progress = 0;
            } else {
                progress = (int) (categoryPlan.getFact() * 100 / categoryPlan.getPlan());
            }
            viewHolder.mProgressBar.setProgress(progress);

            String factLabel = getString(R.string.fact) + ": ";
            viewHolder.mFact.setText(factLabel);

            //Расход, доход
            int colorBad, colorGood, drawableBad, drawableGood;
            // Red marks a bad result for expenses and green a good one. For income the two are
            // swapped, so reaching the plan shows green.
            if (mTransactionType.equals(TransactionType.EXPENSE)) {
                drawableBad = R.drawable.progress_bar_red;
                drawableGood = R.drawable.progress_bar_green;
                colorBad = R.color.red_dark;
                colorGood = R.color.green_dark;
            } else {
                drawableBad = R.drawable.progress_bar_green;
                drawableGood = R.drawable.progress_bar_red;
                colorBad = R.color.green_dark;
                colorGood = R.color.red_dark;
            }

            // An expense turns red only when it exceeds the plan: 120 against 100 is red, 100
            // against 100 is green. Income turns green once it reaches the plan: 100 against 100
            // is green, 80 against 100 is red.
            if ((mTransactionType.equals(TransactionType.EXPENSE) && categoryPlan.getFact() > categoryPlan.getPlan()) ||
                    (mTransactionType.equals(TransactionType.INCOME) && categoryPlan.getFact() >= categoryPlan.getPlan())) {
                viewHolder.mProgressBar.setProgressDrawable(ImageUtils.getDrawable(drawableBad));
                viewHolder.mAmountFact.setTextColor(ImageUtils.getColor(colorBad));
                viewHolder.mFact.setTextColor(ImageUtils.getColor(colorBad));
            } else {
                viewHolder.mProgressBar.setProgressDrawable(ImageUtils.getDrawable(drawableGood));
                viewHolder.mAmountFact.setTextColor(ImageUtils.getColor(colorGood));
                viewHolder.mFact.setTextColor(ImageUtils.getColor(colorGood));
            }
            Category category = categoryPlan.getCategory();
            viewHolder.mImageView.setImageBitmap(CommonUtils.getImageBitmap(category.getImage()));
            // The arrow follows isGroup, while the click handler in returnResult branches on
            // isHasChild.
            if (!category.isGroup()) {
                viewHolder.mRightArrowIV.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mRightArrowIV.setVisibility(View.VISIBLE);
            }
            // Opening a row also requires a silver or gold subscription. Otherwise the same
            // purchase prompt as createNewItem is shown.
            viewHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppManager.get().getSubscriptios().isSilverOrGold()) {
                        returnResult(categoryPlan);
                    } else {
                        CommonUtils.alertBuy(mActivity, mActivity.getString(R.string.functionality_not_available_title), mActivity.getString(R.string.functionality_not_available_text));
                    }
                }
            });
            // Records the pressed row and returns false, leaving the long press unconsumed so the
            // row's context menu still opens.
            viewHolder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setPosition(viewHolder.getLayoutPosition());
                    return false;
                }
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            MyViewHolder myHolder = (MyViewHolder) holder;
            myHolder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(myHolder);
        }

        /**
         * Registers itself as the row's context menu creator, which is why long-pressing a row
         * offers the budget_list_item_context actions.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private final TextView mCategory;
            private final TextView mAmountPlan;
            private final TextView mAmountFact;
            private final TextView mFact;
            private final LinearLayout mLinearLayout;
            private final ProgressBar mProgressBar;
            private final ImageView mImageView;
            private final ImageView mRightArrowIV;

            public MyViewHolder(View view) {
                super(view);

                mCategory = view.findViewById(R.id.category_textView);
                mAmountPlan = view.findViewById(R.id.amountPlan_textView);
                mAmountFact = view.findViewById(R.id.amountFact_textView);
                mFact = view.findViewById(R.id.fact_textView);
                mLinearLayout = view.findViewById(R.id.linearLayout);
                mProgressBar = view.findViewById(R.id.plan_progressBar);
                mImageView = view.findViewById(R.id.categoryList_imageView);
                mRightArrowIV = view.findViewById(R.id.rightArrow_imageView);

                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = mActivity.getMenuInflater();
                inflater.inflate(R.menu.budget_list_item_context, menu);
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It keeps the query parameters it was given
     * and queries getBudgetsPlan in loadCursor.
     */
    private static class CategoriesPlanTurnoverCursorLoader extends SQLiteCursorLoader {
        private final String mId;
        private final Calendar mBegin_period, mEnd_period;
        private final TransactionType mTransactionType;

        CategoriesPlanTurnoverCursorLoader(Context context, String id, Calendar begin, Calendar end, TransactionType transactionType) {
            super(context);
            mId = id;
            mBegin_period = begin;
            mEnd_period = end;
            mTransactionType = transactionType;
        }

        @Override
        protected CategoriesPlanTurnoverCursor loadCursor() {
            return AppManager.get().getBudgetsPlan(mId, mBegin_period, mEnd_period, mTransactionType);
        }
    }


    /**
     * Computes the header totals away from the UI thread. Actual income and expense come from
     * getIncomeExpenseBalance over the whole period for all categories. Plan totals come from
     * running fillCategoryPlans over fresh income and expense cursors with no parent filter,
     * converted into the main currency.
     */
    class FillTotal extends AsyncTask<Void, Void, Void> {

        private final Calendar mBeginPeriod, mEndPeriod;
        /**
         * Plain fields start at 0, so any total not reached before an exception is shown as 0.
         */
        double amountIncome, amountExpense, planIncome, planExpense;

        FillTotal(Calendar beginPeriod, Calendar endPeriod) {
            mBeginPeriod = beginPeriod;
            mEndPeriod = endPeriod;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                amountIncome = AppManager.get().getIncomeExpenseBalance(mBeginPeriod.getTimeInMillis(), mEndPeriod.getTimeInMillis(), TransactionType.INCOME, null, "", TransactionKind.TRANSACTION);
                amountExpense = AppManager.get().getIncomeExpenseBalance(mBeginPeriod.getTimeInMillis(), mEndPeriod.getTimeInMillis(), TransactionType.EXPENSE, null, "", TransactionKind.TRANSACTION);

                CategoriesPlanTurnoverCursor categoriesPlan = AppManager.get().getBudgetsPlan(null, mBeginPeriod, mEndPeriod, TransactionType.INCOME);
                List<CategoryPlan> categories = new ArrayList<>();
                // fillCategoryPlans scales by the fragment's mBeginPeriod and mEndPeriod, read
                // from this background thread, not by this task's own fields.
                fillCategoryPlans(categories, categoriesPlan);
                // This cursor was opened directly rather than through the loader, so it is closed
                // here once read.
                categoriesPlan.close();
                Currency mainCurrency = AppManager.getMainCurrency();
                for (CategoryPlan categoryPlan : categories) {
                    if (categoryPlan.getCurrency().getId().equals(mainCurrency.getId())) {
                        planIncome = planIncome + categoryPlan.getPlan();
                    } else {
                        // The source rates come from the entry's own Currency object. The main
                        // currency is looked up at the entry's end date, and the formula and
                        // rounding are the same as in fillCategoryFacts.
                        Currency currencyFrom = categoryPlan.getCurrency();
                        Currency currencyTo = AppManager.get().getCurrency(mainCurrency.getId(), new Date(categoryPlan.getEndPeriod()));
                        double res = (categoryPlan.getPlan() * currencyFrom.getCurrentRate() * currencyTo.getCurrentNominal()) / (currencyTo.getCurrentRate() * currencyFrom.getCurrentNominal());
                        double planRes = new BigDecimal(res).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        planIncome = planIncome + planRes;
                    }
                }

                // The expense plans go through the same steps as income, with a new list so the
                // two totals stay apart.
                categoriesPlan = AppManager.get().getBudgetsPlan(null, mBeginPeriod, mEndPeriod, TransactionType.EXPENSE);
                categories = new ArrayList<>();
                fillCategoryPlans(categories, categoriesPlan);
                categoriesPlan.close();

                for (CategoryPlan categoryPlan : categories) {
                    if (categoryPlan.getCurrency().getId().equals(mainCurrency.getId())) {
                        planExpense = planExpense + categoryPlan.getPlan();
                    } else {
                        Currency currencyFrom = categoryPlan.getCurrency();
                        Currency currencyTo = AppManager.get().getCurrency(mainCurrency.getId(), new Date(categoryPlan.getEndPeriod()));
                        double res = (categoryPlan.getPlan() * currencyFrom.getCurrentRate() * currencyTo.getCurrentNominal()) / (currencyTo.getCurrentRate() * currencyFrom.getCurrentNominal());
                        double planRes = new BigDecimal(res).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        planExpense = planExpense + planRes;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread, the only place where the header views are updated with the
         * results.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                updateTableAmounts(amountIncome, amountExpense, planIncome, planExpense);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each value is formatted with FormatDecimal.withTtriadsFormat and coloured red if negative,
     * otherwise green.
     */
    private void updateTableAmounts(double incomeAmount, double expenseAmount, double planIncome, double planExpense) {
        String amountFormattedIncome = FormatDecimal.withTtriadsFormat(incomeAmount);
        mFactIncomeTextView.setText(amountFormattedIncome);
        if (incomeAmount < 0) {
            mFactIncomeTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
        } else {
            mFactIncomeTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }

        String amountFormattedExpense = FormatDecimal.withTtriadsFormat(expenseAmount);
        mFactExpenseTextView.setText(amountFormattedExpense);
        if (expenseAmount < 0) {
            mFactExpenseTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
        } else {
            mFactExpenseTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }

        // The actual total is income minus expense. For example, 5000 − 6200 gives −1200, shown in
        // red.
        double total = incomeAmount - expenseAmount;
        String totalFormatted = FormatDecimal.withTtriadsFormat(total);
        mFactTotalTextView.setText(totalFormatted);
        if (total < 0) {
            mFactTotalTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
        } else {
            mFactTotalTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }

        String amountPlanIncomeFormatted = FormatDecimal.withTtriadsFormat(planIncome);
        mPlanIncomeTextView.setText(amountPlanIncomeFormatted);
        if (planIncome < 0) {
            mPlanIncomeTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
        } else {
            mPlanIncomeTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }

        String amountPlanExpenseFormatted = FormatDecimal.withTtriadsFormat(planExpense);
        mPlanExpenseTextView.setText(amountPlanExpenseFormatted);
        if (planExpense < 0) {
            mPlanExpenseTextView.setTextColor(ImageUtils.getColor(R.color.red_dark));
        } else {
            mPlanExpenseTextView.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }

        // The planned total uses the same rule on planned income and expense.
        double totalPlan = planIncome - planExpense;
        String totalPlanFormatted = FormatDecimal.withTtriadsFormat(totalPlan);
        mPlanTotalTetView.setText(totalPlanFormatted);
        if (totalPlan < 0) {
            mPlanTotalTetView.setTextColor(ImageUtils.getColor(R.color.red_dark));
        } else {
            mPlanTotalTetView.setTextColor(ImageUtils.getColor(R.color.green_dark));
        }
    }

}
