/*
 * Draws a grouped bar chart of income, expense and their difference over a chosen period, split
 * into years, quarters, months, weeks or days picked from a spinner placed in the activity
 * toolbar. The period comes from the arguments or defaults to the current quarter, while the
 * grouping starts at month; the spinner listener and onActivityResult keep the two compatible,
 * changing one when the other would not fit. updateData, inherited from ReportSimpleFragment,
 * passes the period button's range to fillDataByDays, which queries totals per bucket and rebuilds
 * the chart. Font size is read from and written back to the "pref" preferences under one key.
 */
package com.garlatro.homefinance.main.gui.fragments.reports;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.adapters.SpinnerAdapter;
import com.garlatro.homefinance.main.enums.TransactionKind;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.ChangeFontSizeDialogFragment;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReportIncomeExpenseFragment
		extends ReportSimpleFragment {

	/**
	 * The creation time in milliseconds is appended so each instance gets its own back-stack tag.
	 */
	private final String mBackStack = "ReportIncomeExpenseFragment" + Calendar.getInstance().getTimeInMillis();

	/**
	 * Spinner labels; their order must match the index constants YEAR through DAY, because spinner
	 * positions are stored directly in mType.
	 */
	private String[] mData;

	private View mSpinnerContainer;
	private Spinner mSpinner;
	private Toolbar mToolbar;
	private BarChart mChart;

	/**
	 * Text size used for bar values, the left axis and the legend; 12 when no preference has been
	 * saved.
	 */
	private int mFont;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle bundle = getArguments();

		mData = new String[] {
				mActivity.getString(R.string.Year),
				mActivity.getString(R.string.Quarter),
				mActivity.getString(R.string.Month),
				mActivity.getString(R.string.Week),
				mActivity.getString(R.string.Day)
		};

		// Overrides the month default set by the superclass; it stays only when there are no
		// arguments, since a bundle replaces it below.
		mTypeOfPeriod = TypeOfPeriod.QUARTER;

		if (bundle != null) {
			// Bundle.getLong returns 0 for a missing key, so a bundle without both times puts the
			// range at the epoch; a missing type falls back to code 4 through
			// TypeOfPeriod.getType.
			mBeginPeriod.setTimeInMillis(bundle.getLong("com.garlatro.homefinance.begin_period"));
			mEndPeriod.setTimeInMillis(bundle.getLong("com.garlatro.homefinance.end_period"));
			mTypeOfPeriod = TypeOfPeriod.getType(bundle.getInt("com.garlatro.homefinance.type_of_period", 4));
		} else {
			// With no arguments the range is the quarter containing now, matching the QUARTER type
			// set above.
			mBeginPeriod = MyCalendar.getBeginQuarter(Calendar.getInstance());
			mEndPeriod = MyCalendar.getEndQuarter(Calendar.getInstance());
		}

		SharedPreferences sp = mActivity.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		mFont = sp.getInt("pref_key_income_expense_font_size", 12);
	}

	/**
	 * Spinner positions for each grouping; lower values are coarser, which onActivityResult relies
	 * on when it compares mType with these constants.
	 */
	private final int YEAR = 0;
	private final int QUARTER = 1;
	private final int MONTH = 2;
	private final int WEEK = 3;
	private final int DAY = 4;

	/**
	 * Current grouping, starting at MONTH so the default quarter is split into months.
	 */
	private int mType = MONTH;
	/**
	 * Set when onActivityResult moves the spinner itself, so the next selection callback skips its
	 * period checks and only clears the flag.
	 */
	private boolean mTypeOfPeriodChanged = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be a MainActivity, because the spinner is added to its toolbar.
		mToolbar = ((MainActivity) mActivity).getToolbar();

		ActionBar ab = mActivity.getSupportActionBar();
		if (ab != null) {
			// On tablets the title changes only when the main screen sits in the master fragment,
			// and then it carries the app name as well.
			if (AppManager.get().isTablet()) {
				if (AppManager.get().isMainScreenInMasterFragment(mActivity)){
					ab.setTitle(mActivity.getString(R.string.app_name) + " - " + mActivity.getString(R.string.report_line));
				}
			} else {
				ab.setTitle(R.string.report_line);
			}
		}

		View view = inflater.inflate(R.layout.report_bar_graph, container, false);

		mChart = view.findViewById(R.id.chart);
		mChart.setDescription("");
		mChart.animateXY(3000, 3000);
		mChart.setMinimumWidth(20);

		// The button gets this fragment as its Period listener, so period changes reach updateData
		// through periodUpdated.
		mPeriodButton = new PeriodButton(mActivity, view, mTypeOfPeriod,
				mBeginPeriod, mEndPeriod, this);

		// The toolbar is passed only for layout parameters; attach is false so the view can be
		// added explicitly with wrap-content params below.
		mSpinnerContainer = LayoutInflater.from(mActivity).inflate(R.layout.toolbar_spinner, mToolbar, false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);

		mToolbar.addView(mSpinnerContainer, lp);

		SpinnerAdapter adapter = new SpinnerAdapter(mActivity);
		adapter.addItems(mData);

		mSpinner = mSpinnerContainer.findViewById(R.id.toolbar_spinner);
		mSpinner.setAdapter(adapter);
		// The instance is retained, so mType survives view recreation and the spinner comes back
		// on the last grouping.
		mSpinner.setSelection(mType);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				mType = position;

				// A grouping is accepted when it is no coarser than the period type; otherwise the
				// period is widened on the button instead of reloading directly. For example, with
				// a WEEK period, picking Month sets the period to YEAR; with a CUSTOM period,
				// picking Week or Day sets it to MONTH.
				if (!mTypeOfPeriodChanged) {
					switch (mType) {
						case YEAR:
							if (mTypeOfPeriod.equals(TypeOfPeriod.YEAR)) {
								updateData();
							} else {
								mTypeOfPeriod = TypeOfPeriod.YEAR;
								mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
							}
							break;
						case QUARTER:
							if (mTypeOfPeriod.equals(TypeOfPeriod.YEAR) ||
									mTypeOfPeriod.equals(TypeOfPeriod.QUARTER)) {
								updateData();
							} else {
								mTypeOfPeriod = TypeOfPeriod.YEAR;
								mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
							}
							break;
						case MONTH:
							if (mTypeOfPeriod.equals(TypeOfPeriod.YEAR) ||
									mTypeOfPeriod.equals(TypeOfPeriod.QUARTER) ||
									mTypeOfPeriod.equals(TypeOfPeriod.MONTH)) {
								updateData();
							} else {
								mTypeOfPeriod = TypeOfPeriod.YEAR;
								mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
							}
							break;
						case WEEK:
							if (mTypeOfPeriod.equals(TypeOfPeriod.YEAR) ||
									mTypeOfPeriod.equals(TypeOfPeriod.QUARTER) ||
									mTypeOfPeriod.equals(TypeOfPeriod.MONTH) ||
									mTypeOfPeriod.equals(TypeOfPeriod.WEEK)) {
								updateData();
							} else {
								mTypeOfPeriod = TypeOfPeriod.MONTH;
								mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
							}
							break;
						case DAY:
							if (mTypeOfPeriod.equals(TypeOfPeriod.YEAR) ||
									mTypeOfPeriod.equals(TypeOfPeriod.QUARTER) ||
									mTypeOfPeriod.equals(TypeOfPeriod.MONTH) ||
									mTypeOfPeriod.equals(TypeOfPeriod.WEEK) ||
									mTypeOfPeriod.equals(TypeOfPeriod.DAY)) {
								updateData();
							} else {
								mTypeOfPeriod = TypeOfPeriod.MONTH;
								mPeriodButton.setTypeOfPeriod(mTypeOfPeriod);
							}
							break;
						default:
							updateData();
							break;
					}
				}
				// Cleared on every callback, so one programmatic selection suppresses at most one
				// pass.
				mTypeOfPeriodChanged = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_report_balance, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_change_font_size:
				FragmentManager fm = getFragmentManager();
				ChangeFontSizeDialogFragment dialogFragment =
						ChangeFontSizeDialogFragment.newInstance(mFont);
				// The dialog sends its value back to onActivityResult with REQUEST_FONT_SIZE as
				// the request code.
				dialogFragment.setTargetFragment(this, AppContext.REQUEST_FONT_SIZE);
				dialogFragment.show(fm, AppContext.DIALOG_FONT_SIZE);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The container is added in onCreateView and removed in onStop; the parent check stops it
		// being added a second time on the first start, which addView would reject.
		if (mToolbar != null && mSpinnerContainer != null && mSpinnerContainer.getParent() == null) {
			mToolbar.addView(mSpinnerContainer);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mToolbar != null && mSpinnerContainer != null) {
			// Removed so the toolbar does not keep this report's spinner once the fragment is
			// stopped.
			mToolbar.removeView(mSpinnerContainer);
		}
	}

	// Builds income, expense and balance bars for each step of the selected grouping
	@Override
	protected void fillDataByDays(long mills1, long mills2) {

		DateFormat df = new SimpleDateFormat("dd.MM", Locale.getDefault());

		ArrayList<BarEntry> listIncome = new ArrayList<>();
		ArrayList<BarEntry> listOutcome = new ArrayList<>();
		ArrayList<BarEntry> listDifference = new ArrayList<>();
		ArrayList<String> dates = new ArrayList<>();

		// X index of the next bar; it advances only for buckets that get a bar, so indices stay
		// consecutive and line up with the labels in dates.
		int count = 0;

		// Each pass covers one bucket from mills1 to its end inclusive. If mills1 is not at a
		// period start the first bucket only reaches that period's end, e.g. a range starting
		// mid-month with MONTH grouping gives a partial first bar. An empty or reversed range
		// yields no entries.
		while (mills1 < mills2) {

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mills1);

			long mills;

			switch (mType) {
				case YEAR:
					mills = MyCalendar.getEndYear(c).getTimeInMillis();
					break;
				case QUARTER:
					mills = MyCalendar.getEndQuarter(c).getTimeInMillis();
					break;
				case MONTH:
					mills = MyCalendar.getEndMonth(c).getTimeInMillis();
					break;
				case WEEK:
					mills = MyCalendar.getEndWeek(c).getTimeInMillis();
					break;
				case DAY:
					// A day bucket is 86,400,000 ms minus one, so one starting at 00:00:00.000
					// ends at 23:59:59.999 and the next starts at the following midnight.
					mills = 86400000L + mills1 - 1L;
					break;
				default:
					// Any other value makes the whole range a single bucket.
					mills = mills2;
					break;
			}

			// Clamped so the last bucket never passes the end of the range.
			if (mills > mills2) {
				mills = mills2;
			}

			float income = (float) AppManager.get().getIncomeExpenseBalance(mills1, mills, TransactionType.INCOME,
					null, "", TransactionKind.TRANSACTION);

			float outcome = (float) AppManager.get().getIncomeExpenseBalance(mills1, mills, TransactionType.EXPENSE,
					null, "", TransactionKind.TRANSACTION);

			// Buckets with neither income nor expense get no bar and no label, so quiet periods
			// close up on the x axis.
			if (income == 0 && outcome == 0) {
				mills1 = mills + 1;
				continue;
			}

			listIncome.add(new BarEntry(income, count));
			listOutcome.add(new BarEntry(outcome, count));
			// Balance is income minus expense, e.g. 1200 income and 450 expense give 750; it goes
			// negative when spending exceeds income.
			listDifference.add(new BarEntry(income - outcome, count));
			// Label is the bucket's start date as day.month in the default locale.
			String formatted = df.format(new Date(mills1));
			dates.add(formatted);

			mills1 = mills + 1;
			count++;
		}

		BarDataSet dataSetIncome = new BarDataSet(listIncome, mActivity.getString(R.string.transactions_income));
		BarDataSet dataSetOutcome = new BarDataSet(listOutcome, mActivity.getString(R.string.transactions_outcome));
		BarDataSet dataSetBalance = new BarDataSet(listDifference, mActivity.getString(R.string.total));

		// Income keeps the library's default color.
		dataSetOutcome.setColor(Color.RED);
		dataSetBalance.setColor(ImageUtils.getColor(R.color.menu_item_group));

		ArrayList<BarDataSet> dataSets = new ArrayList<>();

		dataSetIncome.setValueTextSize(mFont);
		dataSetOutcome.setValueTextSize(mFont);
		dataSetBalance.setValueTextSize(mFont);

		dataSets.add(dataSetIncome);
		dataSets.add(dataSetOutcome);
		dataSets.add(dataSetBalance);

		// All three sets share the x indices of dates, so each label gets an income, an expense
		// and a balance bar grouped together.
		BarData data = new BarData(dates, dataSets);

		mChart.setData(data);

		invalidateChart();
	}

	private void changeFontSize() {
		// Only the left axis and legend are resized here; value text size is set on each data set
		// when it is built.
		mChart.getAxisLeft().setTextSize(mFont);
		mChart.getLegend().setTextSize(mFont);
	}

	@Override
	protected void invalidateChart() {
		mChart.invalidate();
		// Runs after every reload, so each refresh replays the x animation and reapplies the font
		// size.
		mChart.animateX(3000);
		changeFontSize();
	}

	// Handles results of the period dialog (4) and the font size dialog (10)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancellation and any result other than OK both leave state unchanged.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case AppContext.REQUEST_TYPE_OF_PERIOD:

				// A missing type extra falls back to code 0 through TypeOfPeriod.getType.
				TypeOfPeriod tp = TypeOfPeriod.getType(data.getIntExtra("com.garlatro.homefinance.type_of_period",
						0));

				mTypeOfPeriod = tp;

				int last_type = mType;

				// Forces the grouping finer than the new period: QUARTER with YEAR grouping
				// becomes MONTH, MONTH with YEAR or QUARTER becomes WEEK, WEEK with anything
				// coarser becomes DAY, and a DAY period always ends on DAY. For instance, choosing
				// MONTH while mType is QUARTER (1) gives 1 < 2, so mType becomes WEEK (3).
				if (mTypeOfPeriod.equals(TypeOfPeriod.QUARTER) && mType < QUARTER) {
					mType = MONTH;
				} else if (mTypeOfPeriod.equals(TypeOfPeriod.MONTH) && mType < MONTH) {
					mType = WEEK;
				} else if (mTypeOfPeriod.equals(TypeOfPeriod.WEEK) && mType < WEEK) {
					mType = DAY;
				} else if (mTypeOfPeriod.equals(TypeOfPeriod.DAY) && mType < DAY) {
					mType = DAY;
				}

				if (last_type != mType) {
					// The flag keeps the spinner listener from running its checks and reloading
					// for this programmatic change; the data is reloaded once further down.
					mTypeOfPeriodChanged = true;
					mSpinner.setSelection(mType);
				}

				if (mTypeOfPeriod.equals(TypeOfPeriod.CUSTOM)) {
					// Custom ranges come from the extras, 0 when either is missing, and are set on
					// new Calendar objects.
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
				break;
			case AppContext.REQUEST_FONT_SIZE:

				// Nothing specific; the shared steps below read the font value.
				break;
			default:
				// Unknown request codes skip the font, reload and save steps.
				return;
		}

		// Reached after both request codes; the period result carries no size, so the size stays.
		mFont = data.getIntExtra("com.garlatro.homefinance.main.gui.fragments.dialogfragments.value", mFont);
		changeFontSize();

		// Reloads after the font dialog too, so fillDataByDays applies the new size to the value
		// labels.
		updateData();

		// Save font size
		SharedPreferences sp = mActivity.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Same key read in onCreate, so the size carries over to later instances.
		editor.putInt("pref_key_income_expense_font_size", mFont);
		editor.apply();
	}

	// Return a variable for identifying this fragment
	@Override
	public String getBackStack() {
		return mBackStack;
	}
}
