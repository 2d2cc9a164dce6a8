/*
 * Shows one period's transaction totals per category as a pie chart with a matching list of rows,
 * for expenses or income. The fragment's arguments pick the period, the transaction type, an
 * optional parent category and an "other" mode. Then a cursor loader fetches the per-category
 * amounts through AppManager. onLoadFinished folds the smallest categories into one "other" slice,
 * draws the chart, and gives each list row its slice colour. Tapping a slice or a row opens a
 * nested report of the same kind, or the transactions list for a leaf category. Display options
 * set from the menu are stored in the "pref" shared preferences and reread each time the view is
 * created.
 */
package com.garlatro.homefinance.main.gui.fragments.reports;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.ArrayAdapter;
import com.garlatro.homefinance.main.database.SQLiteCursorLoader;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.ChangeFontSizeDialogFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.interfaces.Period;
import com.garlatro.homefinance.main.objects.CategoriesAmount;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FormatDecimal;
import com.garlatro.homefinance.main.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Implements Period so that a nested report opened from here can hand its period change back
 * through updatePeriod.
 */
public class ReportByCategoriesFragment extends ReportSimpleFragment

        implements LoaderManager.LoaderCallbacks<Cursor>, Period {
    /**
     * Created in onCreateView. Every later chart call assumes the view exists.
     */
    private PieChart mChart;
    private MyAdapter mAdapter;
    /**
     * Set only by the parent report in returnResult, so a top-level report has it null and
     * forwards no period changes.
     */
    private Period mPeriodCallback;
    private TypeOfPeriod mTypeOfPeriod;

    /**
     * Back stack name made unique per instance by appending the creation time in milliseconds, so
     * stacked reports get distinct entries.
     */
    private final String mBackStack = "ReportExpenseByCategoriesFragment"
            + Calendar.getInstance().getTimeInMillis();
    private int mFont;
    /**
     * Rows actually shown, in the same order as the chart entries. An entry's x index is its
     * position here, which lets onValueSelected map a tapped slice back to its row.
     */
    private ArrayList<CategoriesAmount> mShortArray;
    /**
     * Null means the report covers all categories. Otherwise it is the id of a parent category
     * whose breakdown is shown.
     */
    private String mCategoryId = null;
    private boolean mUsePercentage;
    /**
     * True in a nested report opened from the "other" slice. That report then shows only the
     * grouped small categories.
     */
    private boolean mShowOther = false;
    private boolean mShowIcons;
    private boolean mShowNames;
    /**
     * Defaults to expenses when the arguments carry no transaction type.
     */
    private TransactionType mTransactionType = TransactionType.EXPENSE;
    private final static String PREF_USE_PERCENTAGE = "pref_key_category_use_percentage";
    private final static String PREF_SHOW_NAMES = "pref_key_category_show_names";
    private final static String PREF_SHOW_ICONS = "pref_key_category_show_icons";

    /**
     * Ten slice colours. MPAndroidChart picks a slice's colour by index modulo the list size, so
     * the colours repeat when there are more than ten slices.
     */
    private final static int[] VORDIPLOM_COLORS = {
            Color.rgb(192, 255, 140), Color.rgb(255, 247, 140), Color.rgb(255, 208, 140),
            Color.rgb(140, 234, 255), Color.rgb(255, 140, 157), Color.rgb(153, 204, 255),
            Color.rgb(153, 255, 204), Color.rgb(255, 204, 255), Color.rgb(224, 224, 224),
            Color.rgb(255, 153, 153)
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Month is the period type when there are no arguments. With arguments, a missing
        // type_of_period falls back to the type with id 3.
        mTypeOfPeriod = TypeOfPeriod.MONTH;
        Bundle arguments = getArguments();
        if (arguments != null) {
            mBeginPeriod.setTimeInMillis(arguments.getLong("com.garlatro.homefinance" +
                    ".begin_period"));
            mEndPeriod.setTimeInMillis(arguments.getLong("com.garlatro.homefinance.end_period"));
            mTypeOfPeriod = TypeOfPeriod.getType(arguments.getInt("com.garlatro.homefinance" +
                    ".type_of_period", 3));
            // The type is read only when the key is present, so the EXPENSE default above stays
            // otherwise.
            if (arguments.containsKey("com.garlatro.homefinance.transaction_type_id")) {
                mTransactionType = TransactionType.getType(arguments.getInt("com" +
                        ".garlatro.homefinance.transaction_type_id", 2));
            }
            if (arguments.getBoolean("com.garlatro.homefinance.main.gui.fragments.graph" +
                    ".show_other", false)) {
                mShowOther = true;
            }
            // Only a non-null category id replaces the null default, which keeps the report at the
            // top level.
            if (arguments.getString("com.garlatro.homefinance" +
                    ".category_id") != null) {
                mCategoryId = getArguments().getString("com.garlatro.homefinance" + ".category_id");
            }
        }
        // The adapter is created here rather than in onCreateView, so a recreated view reuses the
        // same adapter and its rows.
        mAdapter = new MyAdapter();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // Inflate the layout for this fragment
        if (AppManager.get().isTablet()) {
            view = inflater.inflate(R.layout.report_pie_graph_land, container, false);
        } else {
            view = inflater.inflate(R.layout.report_pie_graph, container, false);
        }
        mChart = (PieChart) view.findViewById(R.id.chart);
        // Three cases. With no button yet and no begin date, PeriodButton picks its own period.
        // With no button but a begin date from the arguments, that period is used. When the view
        // is recreated, the old button's period carries over to the new button.
        if (mPeriodButton == null) {
            if (mBeginPeriod == null) {
                mPeriodButton = new PeriodButton(mActivity, view, this);
            } else {
                mPeriodButton = new PeriodButton(mActivity, view, mTypeOfPeriod,
                        mBeginPeriod, mEndPeriod, this);
            }
        } else {
            mPeriodButton = new PeriodButton(mActivity, view, mPeriodButton.getTypeOfPeriod(),
                    mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod(), this);
        }

        // Font size and display flags are reread on each view creation, so changes saved from the
        // menu survive leaving and returning to the report.
        SharedPreferences sp = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        mFont = sp.getInt("pref_key_category_font_size", 12);

        mUsePercentage = sp.getBoolean(PREF_USE_PERCENTAGE, true);
        mShowNames = sp.getBoolean(PREF_SHOW_NAMES, false);
        mShowIcons = sp.getBoolean(PREF_SHOW_ICONS, true);

        // Sets a provisional centre text. paintGraph replaces it with the title plus the total
        // once the data arrives.
        mChart.setCenterText(getCenterText());
        mChart.setCenterTextSize(16);
        mChart.setNoDataText("");
        mChart.setHighlightPerTapEnabled(true);
        // Both axes animate for 2000 ms. invalidateChart replays the same animation after each
        // redraw.
        mChart.animateXY(2000, 2000);
        mChart.setDescription("");
        mChart.setHoleRadius(50f);
        mChart.setTransparentCircleRadius(55f);
        mChart.setUsePercentValues(mUsePercentage);
        mChart.setDrawMarkerViews(true);
        mChart.setDrawSliceText(mShowNames);
        // A tapped slice is handled the same way as a tapped list row: returnResult drills down
        // into it.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
                // The x index was set from the position in mShortArray by paintGraph, so it
                // selects the matching category. That category is null for the "other" slice.
                Category c = mShortArray.get(entry.getXIndex()).getCategory();
                returnResult(c);
            }

            @Override
            public void onNothingSelected() {

            }
        });
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.recycleView);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(mActivity));
        listView.setAdapter(mAdapter);
        // The loader arguments use the same keys that onCreateLoader reads back.
        Bundle args = new Bundle();
        args.putLong("com.garlatro.homefinance.begin_period",
                mPeriodButton.getBeginPeriod().getTimeInMillis());
        args.putLong("com.garlatro.homefinance.end_period",
                mPeriodButton.getEndPeriod().getTimeInMillis());
        args.putString("com.garlatro.homefinance" + ".category_id", mCategoryId);
        args.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionType.getId());
        // initLoader reuses an existing loader with id 0 and ignores these arguments.
        // onActivityCreated then restarts it with the button's current period.
        getLoaderManager().initLoader(0, args, this);
        return view;
    }

    /**
     * Priority order: the "other" label in "other" mode, then the expense or income title when
     * there is no parent category, otherwise the parent category's name.
     */
    private String getCenterText() {
        if (mShowOther) {
            return mActivity.getResources().getString(R.string.other);
        }
        if (mCategoryId == null) {
            if (mTransactionType.equals(TransactionType.EXPENSE)) {
                return mActivity
                        .getString(R.string.ExpenseByCategories);
            } else {
                return mActivity
                        .getString(R.string.IncomeByCategories);
            }
        }
        return AppManager.get().getCategory(mCategoryId).getName();
    }

    /**
     * Unpacks the bundle built by onCreateView or fillDataByDays into a loader bound to the
     * period, the parent category id and the transaction type id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CategoryAmountCursorLoader(mActivity,
                args.getLong("com.garlatro.homefinance.begin_period"),
                args.getLong("com.garlatro.homefinance.end_period"),
                args.getString("com.garlatro.homefinance.category_id"),
                args.getInt("com.garlatro.homefinance.transaction_type_id"));
    }

    /**
     * The cursor must supply "amount" and "category_id" columns. Each row becomes a
     * CategoriesAmount whose category is resolved through AppManager.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<CategoriesAmount> list = new ArrayList<>();
        // A null cursor leaves the chart and list empty. The loader keeps the cursor and closes it
        // itself, since it may hand the same cursor over again.
        if (data != null) {
            // An empty cursor makes moveToFirst return false, which leaves the list empty.
            if (data.moveToFirst() && !data.isAfterLast()) {
                do {
                    float amount = data.getFloat(data.getColumnIndex("amount"));
                    Category category = AppManager.get().getCategory(data.getString(data.getColumnIndex("category_id")));
                    list.add(new CategoriesAmount(category, amount));
                } while (data.moveToNext());
            }
        }
        // The total includes every row, zero amounts too, but only non-zero rows are kept for
        // display.
        float totalAmount = 0f;
        mShortArray = new ArrayList<>();
        for (CategoriesAmount ca : list) {
            totalAmount += ca.getAmount();
            // Zero amounts are dropped here and skipped again in the grouping loop below, so they
            // never become slices.
            if (ca.getAmount() != 0)
                mShortArray.add(ca);
        }

        // Collect the smallest categories (under 5% of the total together) to group them as "other"
        ArrayList<CategoriesAmount> tmpArray = new ArrayList<>();
        // Walks the rows in fileComparatorInc order and accumulates them while their running sum
        // stays under 5% of the total. For example, with amounts 1, 1.5, 2 and 95.5 (total 100),
        // the running shares 0.01, 0.025 and 0.045 are all kept, and 95.5 stops the loop.
        Collections.sort(list, CategoriesAmount.fileComparatorInc);
        float tmpAm = 0f;
        for (CategoriesAmount ca : list) {
            if (ca.getAmount() == 0)
                continue;
            // The first clause keeps the running share below +5%, or lets any amount under 0.01
            // through. The second keeps it above -5%, or lets any amount over -0.01 through. For
            // positive amounts the second clause always holds. With amounts 50, 30, 15, 3 and 2,
            // the 2 is kept (share 0.02), and the 3 would make 0.05, which is not below 0.05, so
            // the loop stops.
            if (((ca.getAmount() + tmpAm) / totalAmount < 0.05 || ca.getAmount() < 0.01) && ((ca
                    .getAmount() + tmpAm) / totalAmount > -0.05 || ca.getAmount() > -0.01)) {
                tmpAm += ca.getAmount();
                tmpArray.add(ca);
            } else
                break;
        }
        // Grouping happens only for two or more small rows. A single small row stays as its own
        // slice, as in the 2-of-100 example above.
        if (tmpArray.size() > 1) {
            if (mShowOther) {
                // In "other" mode the report shows only the small rows themselves instead of the
                // merged slice.
                mShortArray = tmpArray;
            } else {
                // Outside "other" mode the small rows are removed and replaced by one row with a
                // null category holding their sum.
                for (CategoriesAmount ca : tmpArray) {
                    mShortArray.remove(ca);
                }
                CategoriesAmount ca = new CategoriesAmount(null, tmpAm);
                mShortArray.add(ca);
            }
        }
        // Largest first, so chart entries and list rows share the same descending order.
        Collections.sort(mShortArray, CategoriesAmount.fileComparatorDesc);

        // paintGraph must run first: the chart data it sets is what the legend labels and colours
        // below are read from.
        paintGraph();
        // Gives each row the colour of the legend label that equals its name, or the "other"
        // string for the merged row, so the list swatch matches its slice. If names repeat, a row
        // takes the colour of the last matching label.
        String[] lst = mChart.getLegend().getLabels();
        int[] legendColor = mChart.getLegend().getColors();
        int i = 0;
        for (String ca : lst) {
            for (CategoriesAmount category : mShortArray) {
                String name = category.getCategory() != null ? category.getCategory().getName
                        () : getString(R.string.other);
                if (name.equals(ca))
                    category.setColor(legendColor[i]);
            }
            i++;
        }
        // The list is handed to the adapter only after the colours are set, so rows bind with
        // their final swatch.
        mAdapter.change(mShortArray);
    }

    /**
     * Clears the list when the loader is reset. The chart keeps its last drawing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ArrayList<CategoriesAmount> lst = new ArrayList<>();
        mAdapter.change(lst);
    }

    /**
     * отображаем отчет в зависимости от типа
     */
    private void restartReport() {
        // Rebuilds the report for the newly chosen transaction type. It first pops the whole back
        // stack, then opens a fresh top-level report with the same period and type of period.
        FragmentManager fm = mActivity.getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so no nested report of the
        // old type stays reachable with Back.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Bundle args = new Bundle();
        args.putInt("com.garlatro.homefinance.transaction_type_id",
                mTransactionType.getId());
        args.putLong("com.garlatro.homefinance.begin_period",
                mPeriodButton.getBeginPeriod().getTimeInMillis());
        args.putLong("com.garlatro.homefinance.end_period",
                mPeriodButton.getEndPeriod().getTimeInMillis());
        args.putInt("com.garlatro.homefinance.type_of_period", mTypeOfPeriod.getId());
        args.putBoolean("com.garlatro.homefinance.show_percentage",
                mChart.isUsePercentValuesEnabled());
        Fragment report = new ReportByCategoriesFragment();
        String backStack = ((ReportByCategoriesFragment) report).getBackStack();
        report.setArguments(args);
        // Phones use the master container; tablets put the report in the detail container.
        if (!AppManager.get().isTablet()) {
            fm.beginTransaction()
                    .addToBackStack(backStack)
                    .replace(R.id.masterFragmentContainer, report)
                    .commit();
        } else {
            fm.beginTransaction()
                    .addToBackStack(backStack)
                    .replace(R.id.detailFragmentContainer, report)
                    .commit();
        }
    }

    /**
     * Runs after onCreateView has created mPeriodButton, and loads data for whatever period the
     * button now holds.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fill graph for the selected period.
        fillDataByDays(mPeriodButton.getBeginPeriod().getTimeInMillis(),
                mPeriodButton.getEndPeriod().getTimeInMillis());
    }

    /**
     * Menu titles and check marks are set from the current fields, so the menu reflects the saved
     * preferences.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_report_expense_by_categories, menu);
        MenuItem item = menu.findItem(R.id.menu_item_show_income_expenxe);
        // The toggle item names the opposite type, the one that choosing it would switch to.
        if (mTransactionType == TransactionType.INCOME)
            item.setTitle(R.string.showExpense);
        else
            item.setTitle(R.string.showIncome);
        if (mUsePercentage) {
            item = menu.findItem(R.id.menu_item_in_percent);
            item.setChecked(true);
        }
        if (mShowNames) {
            item = menu.findItem(R.id.menu_item_show_names);
            item.setChecked(true);
        }
        if (mShowIcons) {
            item = menu.findItem(R.id.menu_item_show_icons);
            item.setChecked(true);
        }

    }

    /**
     * Each display toggle flips its field, stores it under its preference key with apply, and
     * refreshes the chart.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title;
        switch (item.getItemId()) {
            // Slice names are a chart flag only, so a redraw is enough and no reload is needed.
            case R.id.menu_item_show_names:
                item.setChecked(!mShowNames);
                mShowNames = item.isChecked();
                mChart.setDrawSliceText(mShowNames);
                SharedPreferences sp = mActivity.getSharedPreferences("pref", Context
                        .MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREF_SHOW_NAMES, mShowNames);
                editor.apply();
                invalidateChart();
                return true;
            // Icons appear only in list rows; updateData is called after the new flag is stored.
            case R.id.menu_item_show_icons:
                item.setChecked(!mShowIcons);
                mShowIcons = item.isChecked();
                sp = mActivity.getSharedPreferences("pref", Context
                        .MODE_PRIVATE);
                editor = sp.edit();
                editor.putBoolean(PREF_SHOW_ICONS, mShowIcons);
                editor.apply();
                // onBindViewHolder reads mShowIcons, so rows bound after this change show or hide
                // their icons.
                updateData();
                return true;
            case R.id.menu_item_in_percent:
                item.setChecked(!mUsePercentage);
                mUsePercentage = item.isChecked();
                mChart.setUsePercentValues(mUsePercentage);
                sp = mActivity.getSharedPreferences("pref", Context
                        .MODE_PRIVATE);
                editor = sp.edit();
                editor.putBoolean(PREF_USE_PERCENTAGE, mUsePercentage);
                editor.apply();
                updateData();
                return true;
            // The dialog's result comes back through onActivityResult with REQUEST_FONT_SIZE,
            // because this fragment is set as its target.
            case R.id.menu_item_change_font_size:
                FragmentManager fm = getFragmentManager();
                ChangeFontSizeDialogFragment dialog =
                        ChangeFontSizeDialogFragment.newInstance(mFont);
                dialog.setTargetFragment(this, AppContext.REQUEST_FONT_SIZE);
                dialog.show(fm, AppContext.DIALOG_FONT_SIZE);
                return true;
            case R.id.menu_item_show_income_expenxe:
                ActionBar actionBar = mActivity.getSupportActionBar();
                if (mTransactionType == TransactionType.INCOME) {
                    mTransactionType = TransactionType.EXPENSE;
                    item.setTitle(R.string.showIncome);
                    title = mActivity.getString(R.string.report_pie) + ": " + mActivity.getString
                            (R.string.transactions_outcome);
                    // A report created with arguments is rebuilt with restartReport. A report
                    // without arguments switches type in place and sets its centre text directly.
                    if (getArguments() != null) {
                        restartReport();
                    } else {
                        updateData();
                        mChart.setCenterText(mActivity.getString(R.string.ExpenseByCategories));
                    }
                } else {
                    mTransactionType = TransactionType.INCOME;
                    item.setTitle(R.string.showExpense);
                    title = mActivity.getString(R.string.report_pie) + ": " + mActivity.getString
                            (R.string.transactions_income);
                    if (getArguments() != null) {
                        restartReport();
                    } else {
                        updateData();
                        mChart.setCenterText(mActivity.getString(R.string.IncomeByCategories));
                    }
                }
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the action bar title from the transaction type. On a tablet the title is set, prefixed
     * with the app name, only when AppManager reports the main screen in the master fragment;
     * otherwise it is left unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = mActivity.getSupportActionBar();
        String title;
        if (mTransactionType == TransactionType.INCOME) {
            title = mActivity.getString(R.string.report_pie) + ": " + mActivity.getString
                    (R.string.transactions_income);
        } else {
            title = mActivity.getString(R.string.report_pie) + ": " + mActivity.getString
                    (R.string.transactions_outcome);
        }

        if (actionBar != null) {
            if (AppManager.get().isTablet()) {
                if (AppManager.get().isMainScreenInMasterFragment(mActivity))
                    actionBar.setTitle(mActivity.getString(R.string.app_name) + " - " + title);
            } else
                actionBar.setTitle(title);
        }
    }

    /**
     * Loads the graph data for the given period.
     */
    @Override
    protected void fillDataByDays(long beginPeriod, long endPeriod) {
        // Keeps the current category and transaction type; only the period comes from the
        // parameters.
        Bundle args = new Bundle();
        args.putLong("com.garlatro.homefinance" + ".begin_period", beginPeriod);
        args.putLong("com.garlatro.homefinance" + ".end_period", endPeriod);
        args.putString("com.garlatro.homefinance" + ".category_id", mCategoryId);
        args.putInt("com.garlatro.homefinance.transaction_type_id", mTransactionType.getId());
        // restartLoader discards any running load and queries again with these arguments, which
        // ends in a fresh onLoadFinished.
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Builds one entry per row of mShortArray, numbered 0, 1, 2 and so on, with labels in the same
     * order. Those numbers are what onValueSelected uses as positions.
     */
    private void paintGraph() {
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int i = 0;
        for (CategoriesAmount category : mShortArray) {
            values.add(new Entry(category.getAmount(), i++));
            if (category.getCategory() != null)
                labels.add(category.getCategory().getName());
            else
                labels.add(mActivity.getResources().getString(R.string.other));
        }
        // Before a main currency is chosen the report is empty and its set has no symbol.
        PieDataSet dataSet = new PieDataSet(values, AppManager.getMainCurrency() == null ? "" : AppManager.getMainCurrency().getSymbolFull());
        // Slices take the palette colours in order, with a 2-pixel gap between slices.
        dataSet.setColors(VORDIPLOM_COLORS);
        dataSet.setSliceSpace(2f);
        PieData data = new PieData(labels, dataSet);
        // The value text uses the same font size as the list rows.
        data.setValueTextSize(mFont);
        if (mUsePercentage)
            data.setValueFormatter(new PercentFormatter());
        mChart.setData(data);
        // The centre shows the title above the sum of all slice values, formatted in whole-number
        // triads.
        String amountStr = FormatDecimal.withTriadsWholeFormat(data.getYValueSum());
        mChart.setCenterText(getCenterText() + "\n" + amountStr);
        // The built-in legend is hidden; the list rows with their colour swatches play that role.
        mChart.getLegend().setEnabled(false);
        invalidateChart();
    }

    /**
     * Redraws the chart and replays the 2000 ms animation after every change.
     */
    @Override
    protected void invalidateChart() {
        mChart.invalidate();
        mChart.animateXY(2000, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both cancelled results and any result other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            // For a custom period the begin and end come from the result extras, and each defaults
            // to 0 when missing. For other types PeriodButton works out the range itself.
            case AppContext.REQUEST_TYPE_OF_PERIOD:
                mTypeOfPeriod = TypeOfPeriod.getType(data.getIntExtra("com.garlatro.homefinance" +
                        ".type_of_period", 0));
                if (mTypeOfPeriod.equals(TypeOfPeriod.CUSTOM)) {
                    long bp = data.getLongExtra("com.garlatro.homefinance.begin_period", 0L);
                    long ep = data.getLongExtra("com.garlatro.homefinance.end_period", 0L);
                    mBeginPeriod = Calendar.getInstance();
                    mEndPeriod = Calendar.getInstance();
                    mBeginPeriod.setTimeInMillis(bp);
                    mEndPeriod.setTimeInMillis(ep);
                    mPeriodButton.setTypeOfPeriod(mTypeOfPeriod, mBeginPeriod, mEndPeriod);
                } else {
                    mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
                }
                // Passes the new period up to the parent report, if this one is nested, so the
                // parent shows it when the user returns.
                if (mPeriodCallback != null) {
                    mPeriodCallback.updatePeriod(mTypeOfPeriod, mPeriodButton.getBeginPeriod(),
                            mPeriodButton.getEndPeriod());
                }
                break;
            // Font size defaults to 16 when the extra is missing.
            case AppContext.REQUEST_FONT_SIZE:
                mFont = data.getIntExtra("com.garlatro.homefinance" + ".main.gui" +
                        ".fragments.dialogfragments" + ".value", 16);

                // Reloading repaints the chart with the new value text size and rebinds the rows;
                // the size is then stored for later view creations.
                fillDataByDays(mPeriodButton.getBeginPeriod().getTimeInMillis(),
                        mPeriodButton.getEndPeriod().getTimeInMillis());
                SharedPreferences sp = mActivity.getSharedPreferences("pref", Context
                        .MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("pref_key_category_font_size", mFont);
                editor.apply();
        }

    }

    /**
     * Used as the back stack name when this report is pushed.
     */
    @Override
    public String getBackStack() {
        return mBackStack;
    }

    /**
     * A nested report's period change is taken over here, so this report shows it on return.
     */
    @Override
    public void updatePeriod(TypeOfPeriod typePeriod, Calendar calendarBegin, Calendar calendarEnd) {
        // Clones the calendars so the nested report's own Calendar objects are not shared with
        // this button.
        mTypeOfPeriod = typePeriod;
        mPeriodButton.setTypeOfPeriod(typePeriod, (Calendar) calendarBegin.clone(), (Calendar) calendarEnd.clone());
    }

    /**
     * Leaf categories open their transactions list; "other" and parent categories open a nested report.
     */
    private void returnResult(Category category) {
        FragmentManager fm = getActivity().getFragmentManager();
        // A null category is the merged "other" row. It, and categories with children, open a
        // nested report; a leaf opens its transactions list.
        if (category == null || category.isHasChild()) {
            Bundle args = new Bundle();
            Fragment report = new ReportByCategoriesFragment();
            String backStack = ((ReportByCategoriesFragment) report).getBackStack();
            ((ReportByCategoriesFragment) report).mPeriodCallback = this;
            if (category == null) {
                args.putBoolean("com.garlatro.homefinance.main.gui.fragments.graph" +
                        ".show_other", true);
            }
            // The "other" report loads with this report's own category id, so it gets the same
            // rows and then keeps only the grouped small ones. A parent category loads with its
            // own id.
            args.putString("com.garlatro.homefinance" + ".category_id", category == null ? mCategoryId
                    : category.getId());
            args.putInt("com.garlatro.homefinance.type", mTransactionType.getId());
            args.putLong("com.garlatro.homefinance.begin_period",
                    mPeriodButton.getBeginPeriod().getTimeInMillis());
            args.putInt("com.garlatro.homefinance.transaction_type_id",
                    mTransactionType.getId());

            args.putBoolean("com.garlatro.homefinance.show_percentage",
                    mChart.isUsePercentValuesEnabled());
            args.putLong("com.garlatro.homefinance.end_period",
                    mPeriodButton.getEndPeriod().getTimeInMillis());
            args.putInt("com.garlatro.homefinance.type_of_period", mTypeOfPeriod.getId());
            report.setArguments(args);
            // On tablets the nested report replaces the detail container, and on phones the master
            // container.
            if (AppManager.get().isTablet()) {
                fm.beginTransaction()
                        .addToBackStack(backStack)
                        .replace(R.id.detailFragmentContainer, report)
                        .commit();
            } else {
                fm.beginTransaction()
                        .addToBackStack(backStack)
                        .replace(R.id.masterFragmentContainer, report)
                        .commit();
            }
        } else {

            // The transactions list is always placed in the master container, on tablets as well.
            TransactionsListFragment tlf = new TransactionsListFragment();
            tlf.setTargetFragment(this, 0);
            Bundle args = new Bundle();
            args.putString("com.garlatro.homefinance" + ".category_id", category.getId());
            args.putLong("com.garlatro.homefinance.begin_period",
                    mPeriodButton.getBeginPeriod().getTimeInMillis());
            args.putLong("com.garlatro.homefinance.end_period",
                    mPeriodButton.getEndPeriod().getTimeInMillis());
            args.putInt("com.garlatro.homefinance.type_of_period", mTypeOfPeriod.getId());
            // The list's transaction type comes from the category itself, not from this report's
            // toggle.
            args.putInt("com.garlatro.homefinance.type", category.getTransactionType().getId());
            tlf.setArguments(args);
            String backStack = tlf.getBackStack();
            fm.beginTransaction()
                    .addToBackStack(backStack)
                    .replace(R.id.masterFragmentContainer, tlf)
                    .commit();
        }
    }

    /**
     * A static nested class, so the loader holds only its arguments and no reference to the
     * fragment. The cursor comes from AppManager.getCategoriesByPeriod.
     */
    private static class CategoryAmountCursorLoader extends SQLiteCursorLoader {
        private final long mBegin_period;
        private final long mEnd_period;
        private final int mTransactionType;
        private final String mId;

        public CategoryAmountCursorLoader(Context context, long beginPeriod,
                                          long endPeriod, String id, int transactionType) {
            super(context);
            mId = id;
            mBegin_period = beginPeriod;
            mEnd_period = endPeriod;
            mTransactionType = transactionType;
        }

        @Override
        protected Cursor loadCursor() {
            return AppManager.get().getCategoriesByPeriod(mBegin_period, mEnd_period, mId, mTransactionType);
        }
    }

    /**
     * Binds each CategoriesAmount handed over by change() to a row showing an icon, the name, the
     * amount with currency and the slice colour swatch.
     */
    public class MyAdapter extends
            ArrayAdapter {

        /**
         * Looks up the row's views once, so binding does no further findViewById calls.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView mCategory;
            private final TextView mAmount;
            private final TextView mColor;
            public final ImageView mIV;
            private final LinearLayout mLinearLayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                mCategory = (TextView) itemView.findViewById(R.id.category_textView);
                mAmount = (TextView) itemView.findViewById(R.id.amount_textView);
                mColor = (TextView) itemView.findViewById(R.id.color_textView);
                mIV = (ImageView) itemView.findViewById(R.id.imageView);
                mLinearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.category_amount_list_item, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Uses the fragment's current mFont and mShowIcons at bind time, so a rebind picks up menu
         * changes.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CategoriesAmount categoriesAmount = (CategoriesAmount) getItem(position);
            MyViewHolder myHolder = (MyViewHolder) holder;
            // A missing item leaves the recycled row as it was.
            if (categoriesAmount == null)
                return;
            myHolder.mCategory.setTextSize(mFont);
            myHolder.mAmount.setTextSize(mFont);
            if (mShowIcons)
                myHolder.mIV.setVisibility(View.VISIBLE);
            else
                myHolder.mIV.setVisibility(View.GONE);

            String categoryName;
            if (categoriesAmount.getCategory() == null) {
                categoryName = getString(R.string.other);
                // The merged "other" row always uses a fixed drawable; real categories decode
                // their own image.
                if (mShowIcons) {
                    myHolder.mIV.setImageBitmap(ImageUtils.getImage(mActivity, R.drawable.cat_insurance));
                }
            } else {
                categoryName = categoriesAmount.getCategory().getName();
                if (mShowIcons) {
                    myHolder.mIV.setImageBitmap(CommonUtils.getImageBitmap(categoriesAmount.getCategory().getImage()));
                }
            }
            myHolder.mCategory.setText(categoryName);
            myHolder.mAmount.setText(CommonUtils.getAmountWithCurrency(categoriesAmount.getAmount(), null));
            // The colour was assigned in onLoadFinished from the matching legend entry.
            myHolder.mColor.setBackgroundColor(categoriesAmount.getColor());
            // A row click follows the same drill-down as tapping the slice, including "other" for
            // a null category.
            myHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnResult(categoriesAmount.getCategory());
                }
            });
        }

        /**
         * Clears any long-click listener before the row is reused; the click listener is replaced
         * on the next bind.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            MyViewHolder myHolder = (MyViewHolder) holder;
            myHolder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(myHolder);
        }
    }
}
