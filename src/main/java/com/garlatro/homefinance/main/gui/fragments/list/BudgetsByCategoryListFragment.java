/*
 * Shows the budget plans of one category inside a chosen period, each with its planned amount,
 * actual amount and a progress bar. Loader id 0 loads the plans for the category and the period
 * bounds held by the PeriodButton. onLoadFinished copies the rows into CategoriesPlanTurnover
 * objects and then, through fillCategoryFacts, adds to each plan the actual turnover whose date
 * falls inside it, converting currency where needed. PeriodButton reports period changes through
 * periodUpdated, and results from the period dialog are applied to the button in onActivityResult.
 * Creating or opening a budget requires a silver or gold subscription; otherwise an alert is
 * shown.
 */
package com.garlatro.homefinance.main.gui.fragments.list;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.ArrayAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.database.wrappers.CategoriesPlanTurnoverCursor;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.BudgetFragment;
import com.garlatro.homefinance.main.objects.CategoriesPlanTurnover;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.ScrollRecyclerViewListener;
import com.garlatro.homefinance.main.utils.tables.TableValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BudgetsByCategoryListFragment extends MyListFragmentSelectable implements LoaderManager.LoaderCallbacks<Cursor>, PeriodButton.Period {

    private final String mBackStack = "BudgetsByCategoryListFragment" + Calendar.getInstance().getTimeInMillis();
    /**
     * The category id is read from the arguments under this key, so the arguments must be set
     * before onCreate.
     */
    private static final String EXTRA_CATEGORY_ID = "com.garlatro.homefinance.main.gui.fragments.list.category";
    private TextView mEmptyTV;
    private Category mCategory;
    private MyAdapter mAdapter;
    private PeriodButton mPeriodButton;
    private Calendar mBeginPeriod;
    private Calendar mEndPeriod;
    private TypeOfPeriod mTypeOfPeriod = TypeOfPeriod.YEAR;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mCategoryId = getArguments().getString(EXTRA_CATEGORY_ID);
        // mCategory is used later for the title, the loader and fact lookup, so this id must
        // resolve to a category.
        mCategory = AppManager.get().getCategory(mCategoryId);
        // The default period is the current calendar year, matching the YEAR default of
        // mTypeOfPeriod.
        mBeginPeriod = MyCalendar.getBeginYear(Calendar.getInstance());
        mEndPeriod = MyCalendar.getEndYear(Calendar.getInstance());

        setHasOptionsMenu(true);
        setRetainInstance(true);
        mAdapter = new MyAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fillActionBar();

        View view = inflater.inflate(R.layout.budgets_by_category_list, null);
        // The button is rebuilt each time because the view is new. The first time, it takes the
        // stored type and bounds. When the retained fragment re-creates its view, it copies the
        // previous button's state, so the chosen period survives.
        if (mPeriodButton == null) {
            if (mBeginPeriod == null) {
                mPeriodButton = new PeriodButton(mActivity, view, this);
            } else {
                mPeriodButton = new PeriodButton(mActivity, view, mTypeOfPeriod, mBeginPeriod, mEndPeriod, this);
            }
        } else {
            mPeriodButton = new PeriodButton(mActivity, view, mPeriodButton.getTypeOfPeriod(), mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod(), this);
        }
        mEmptyTV = (TextView) view.findViewById(R.id.empty);
        View fabView = view.findViewById(R.id.add_fabView);
        fabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewItem();
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerView.addOnScrollListener(new ScrollRecyclerViewListener(fabView));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);

        // onCreateLoader reads the period from mPeriodButton, so the button must exist before this
        // call.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    protected void fillActionBar() {
        ActionBar ab = mActivity.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.budget) + ": " + mCategory.getName());
            ab.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
    }

    @Override
    public void updateList() {
        getLoaderManager().restartLoader(0, null, this);
        // On tablets the action bar title is refilled along with the reload.
        if (AppManager.get().isTablet()) {
            fillActionBar();
        }
    }

    @Override
    protected void onItemSelected(Bundle extras) {
        mCallBacks.onItemSelected(this, new BudgetFragment(), extras);
    }

    @Override
    protected void createNewItem() {
        if (AppManager.get().getSubscriptios().isSilverOrGold()) {
            Bundle bundle = new Bundle();
            // Only the category id is passed here, while returnResult passes a budget id under a
            // different key.
            bundle.putString("com.garlatro.homefinance.category_id", mCategory.getId());
            onItemSelected(bundle);
        } else {
            CommonUtils.alert(mActivity, mActivity.getString(R.string.functionality_not_available_title), mActivity.getString(R.string.functionality_not_available_text));
        }
    }

    @Override
    protected void returnResult(AbstractItem item) {
        Bundle extras = new Bundle();
        extras.putString("com.garlatro.homefinance.main.gui.fragments.budget_id", item.getId());
        onItemSelected(extras);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public void periodUpdated() {
        // The bounds are copied for the next view re-creation; the reload itself reads them
        // straight from the button.
        mBeginPeriod = mPeriodButton.getBeginPeriod();
        mEndPeriod = mPeriodButton.getEndPeriod();
        updateList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, and only RESULT_OK is handled below.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                // 4: result of the period selection dialog
                if (requestCode == AppContext.REQUEST_TYPE_OF_PERIOD) {
                    // A missing type extra falls back to 0 before TypeOfPeriod.getType maps it.
                    mTypeOfPeriod = TypeOfPeriod.getType(data.getIntExtra("com.garlatro.homefinance.type_of_period", 0));
                    if (mTypeOfPeriod.equals(TypeOfPeriod.CUSTOM)) {

                        // For a custom period the dialog sends its bounds as epoch milliseconds,
                        // which default to 0 if absent.
                        long beginPeriod = data.getLongExtra("com.garlatro.homefinance.begin_period", 0);
                        long endPeriod = data.getLongExtra("com.garlatro.homefinance.end_period", 0);
                        mBeginPeriod = Calendar.getInstance();
                        mEndPeriod = Calendar.getInstance();
                        mBeginPeriod.setTimeInMillis(beginPeriod);
                        mEndPeriod.setTimeInMillis(endPeriod);
                        mPeriodButton.setTypeOfPeriod(mTypeOfPeriod, mBeginPeriod, mEndPeriod);

                    } else {
                        mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
                    }
                }
                break;
        }
    }

    public class MyAdapter extends ArrayAdapter {

        private final DateFormat dateFormat = DateFormat.getDateInstance();

        public class MyViewHolder extends RecyclerView.ViewHolder {

            private final TextView mPeriod;
            private final TextView mAmountPlan;
            private final TextView mAmountFact;
            private final TextView mFactTV;
            private final LinearLayout mLinearLayout;
            private final ProgressBar mProgressBar;

            public MyViewHolder(View v) {
                super(v);
                mPeriod = (TextView) v.findViewById(R.id.period_textView);
                mAmountPlan = (TextView) v.findViewById(R.id.amountPlan_textView);
                mAmountFact = (TextView) v.findViewById(R.id.amountFact_textView);
                mFactTV = (TextView) v.findViewById(R.id.fact_textView);
                mLinearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
                mProgressBar = (ProgressBar) v.findViewById(R.id.plan_progressBar);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.budget_by_category_list_item, viewGroup, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final CategoriesPlanTurnover categoryPlan = (CategoriesPlanTurnover) getItem(position);

            MyViewHolder myViewHolder = (MyViewHolder) viewHolder;

            if (categoryPlan == null) {
                return;
            }

            // The row shows "begin - end" in the default locale's date format.
            String text = dateFormat.format(categoryPlan.getBeginDate().getTime()) + " - " + dateFormat.format(categoryPlan.getEndDate().getTime());
            myViewHolder.mPeriod.setText(text);

            text = CommonUtils.getAmountWithCurrency(categoryPlan.getAmount(), categoryPlan.getCurrency());
            myViewHolder.mAmountPlan.setText(text);

            text = CommonUtils.getAmountWithCurrency(categoryPlan.getFact(), categoryPlan.getCurrency());
            myViewHolder.mAmountFact.setText(text);

            // Progress is the whole percent of fact over plan, truncated. For example, fact 150
            // and plan 200 give 75, and fact 250 and plan 200 give 125. With a plan of 0 and a
            // positive fact, the division gives Infinity, which casts to Integer.MAX_VALUE; with
            // both at 0 it gives NaN, which casts to 0.
            int progress = (int) (categoryPlan.getFact() * 100.0 / categoryPlan.getAmount());
            myViewHolder.mProgressBar.setProgress(progress);
            text = getString(R.string.fact) + ": ";
            myViewHolder.mFactTV.setText(text);

            // Progress above the bar's maximum turns the bar and fact texts red, and anything else
            // turns them green. Both branches set every colour, so a recycled row never keeps the
            // previous row's styling.
            if (progress > myViewHolder.mProgressBar.getMax()) {
                myViewHolder.mProgressBar.setProgressDrawable(ImageUtils.getDrawable(R.drawable.progress_bar_red));
                myViewHolder.mAmountFact.setTextColor(ImageUtils.getColor(R.color.red_dark));
                myViewHolder.mFactTV.setTextColor(ImageUtils.getColor(R.color.red_dark));
            } else {
                myViewHolder.mProgressBar.setProgressDrawable(ImageUtils.getDrawable(R.drawable.progress_bar_green));
                myViewHolder.mAmountFact.setTextColor(ImageUtils.getColor(R.color.green_dark));
                myViewHolder.mFactTV.setTextColor(ImageUtils.getColor(R.color.green_dark));
            }

            myViewHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening an existing budget is gated on the same subscription check as
                    // creating one.
                    if (AppManager.get().getSubscriptios().isSilverOrGold()) {
                        returnResult(AppManager.get().getBudget(categoryPlan.getBudgetId()));
                    } else {
                        CommonUtils.alert(mActivity, mActivity.getString(R.string.functionality_not_available_title), mActivity.getString(R.string.functionality_not_available_text));
                    }
                }
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            final MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
            myViewHolder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(myViewHolder);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader receives the category, the button's current bounds and the category's
        // transaction type.
        return new CategoryPlanCursorLoader(mActivity, mCategory.getId(), mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod(), mCategory.getTransactionType());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor must be a CategoriesPlanTurnoverCursor. Rows are copied into objects so
        // actual amounts can be added in memory.
        List<CategoriesPlanTurnover> list = new ArrayList<>();
        CategoriesPlanTurnoverCursor cat = (CategoriesPlanTurnoverCursor) cursor;
        // moveToFirst followed by the do-while reads each row exactly once, and an empty cursor
        // adds nothing.
        if (cat.getCount() > 0) {
            cat.moveToFirst();
            do {
                list.add(cat.getCategoriesPlanTurnover());
            } while (cat.moveToNext());
        }
        // Facts are filled before the adapter gets the list, so the first bind already shows them.
        fillCategoryFacts(list);
        mAdapter.change(list);
        if (list.size() > 0) {
            mEmptyTV.setVisibility(View.GONE);
        } else {
            mEmptyTV.setVisibility(View.VISIBLE);
        }
    }

    private void fillCategoryFacts(List<CategoriesPlanTurnover> list) {
        // The fact table covers the whole selected period, and each row carries its period in
        // milliseconds, an amount and a currency id.
        TableValues values = AppManager.get().getCategoryFact(mPeriodButton.getBeginPeriod().getTimeInMillis(), mPeriodButton.getEndPeriod().getTimeInMillis(), mCategory.getId(), mCategory.getTransactionType());
        for (TableValues.Row row : values.getTable()) {
            long period = (long) row.getValue("period");
            double amount = (double) row.getValue("amount");

            for (CategoriesPlanTurnover plan : list) {
                // The bounds are inclusive. A row whose date lies in several overlapping plans is
                // added to each of them.
                if (plan.getBeginDate().getTimeInMillis() <= period && plan.getEndDate().getTimeInMillis() >= period) {

                    // converted per plan, so the row's original amount is kept for the next plan
                    double planAmount = amount;
                    // Converts amount × fromRate × toNominal ÷ (toRate × fromNominal), using rates
                    // as of the row's date and rounding to 2 places HALF_UP. For example, 100 with
                    // from rate 90, nominal 1, and to rate 1, nominal 1 gives 9000.00.
                    if (!row.getValue("currency").equals(plan.getCurrency().getId())) {
                        Currency currencyFrom = AppManager.get().getCurrency((String) row.getValue("currency"), new Date(period));
                        Currency currencyTo = AppManager.get().getCurrency(plan.getCurrency().getId(), new Date(period));
                        double rate = new BigDecimal(amount * currencyFrom.getCurrentRate() * currencyTo.getCurrentNominal() / (currencyTo.getCurrentRate() * currencyFrom.getCurrentNominal()))
                                .setScale(2, RoundingMode.HALF_UP)
                                .doubleValue();
                        planAmount = rate;
                    }
                    // The converted amount is added on top of whatever fact the plan already
                    // holds.
                    plan.setFact(plan.getFact() + planAmount);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter gets an empty list.
        List<CategoriesPlanTurnover> list = new ArrayList<>();
        mAdapter.change(list);
    }

    /**
     * Being static, the loader holds no reference to the fragment. It captures its query
     * parameters when built, so restartLoader must create a new loader to pick up a new period.
     */
    private static class CategoryPlanCursorLoader extends SQLiteCursorLoader {

        private final String mId;
        private final Calendar mBegin_period;
        private final Calendar mEnd_period;
        private final TransactionType mTransactionType;

        public CategoryPlanCursorLoader(Context context, String mId, Calendar mBegin_period, Calendar mEnd_period, TransactionType mTransactionType) {
            super(context);
            this.mId = mId;
            this.mBegin_period = mBegin_period;
            this.mEnd_period = mEnd_period;
            this.mTransactionType = mTransactionType;
        }

        @Override
        protected CategoriesPlanTurnoverCursor loadCursor() {
            return AppManager.get().getBudgetsByCategoryPlan(mId, mBegin_period, mEnd_period, mTransactionType);
        }
    }
}
