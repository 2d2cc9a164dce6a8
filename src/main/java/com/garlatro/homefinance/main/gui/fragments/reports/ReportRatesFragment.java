/*
 * Plots one currency's rate history as a filled, smoothed line for a date range, and shows a
 * tapped point's value in a toast. The currency id comes from the arguments under CURRENCY_ID; the
 * range comes from a PeriodButton built on a period view that this layout hides. Data loads in
 * onViewCreated and again whenever updateData runs, each time through fillDataByDays, which asks
 * AppManager for the rates and rebuilds the chart.
 */
package com.garlatro.homefinance.main.gui.fragments.reports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.objects.CurrencyRate;
import com.garlatro.homefinance.main.utils.FormatDecimal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportRatesFragment extends ReportSimpleFragment {

	/**
	 * Argument key under which the currency id is passed.
	 */
	public static final String CURRENCY_ID = "com.garlatro.homefinance.main.gui.fragments.graph.currency_id";

	/**
	 * Prefix plus creation time gives each instance a distinct back-stack tag.
	 */
	private final String mBackStack = "ReportBalanceFragment" + Calendar.getInstance().getTimeInMillis();

	private LineChart mChart;

	/**
	 * Currency id passed to the rate query; an empty string when the argument is absent.
	 */
	private String mId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ActionBar ab = mActivity.getSupportActionBar();
		if (ab != null) {
			ab.setTitle(R.string.rates);
		}

		View view = inflater.inflate(R.layout.report_line_graph, container, false);

		// The period view is hidden, yet the period button is still built on it so its begin and
		// end supply the range to load.
		View v = view.findViewById(R.id.period_view);
		v.setVisibility(View.GONE);

		mChart = view.findViewById(R.id.chart);

		// With a retained instance the button may survive from an earlier view; it is then rebuilt
		// on the new view with the same type and range so the selection is kept.
		if (mPeriodButton == null) {
			if (mBeginPeriod == null) {
				mPeriodButton = new PeriodButton(mActivity, v, this);
			} else {
				mPeriodButton = new PeriodButton(mActivity, v, mTypeOfPeriod,
						mBeginPeriod, mEndPeriod, this);
			}
		} else {
			mPeriodButton = new PeriodButton(mActivity, v, mPeriodButton.getTypeOfPeriod(),
					mPeriodButton.getBeginPeriod(), mPeriodButton.getEndPeriod(), this);
		}

		Bundle b = getArguments();

		// getArguments must return a bundle here; only the currency id itself may be missing.
		mId = b.getString(CURRENCY_ID);

		if (mId == null) {
			mId = "";
		}

		mChart.setDescription("");

		// Animation runs only on phones, here and in invalidateChart.
		if (!AppManager.get().isTablet()) {
			mChart.animateX(2000);
		}

		mChart.setMinimumWidth(20);

		mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
				// Values are not drawn on the line, so the tapped entry's value is formatted and
				// shown briefly instead.
				String f = FormatDecimal.withTtriadsFormat4(e.getVal());
				Toast.makeText(getActivity(), f, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNothingSelected() {
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// First load happens here, once the view and the period button exist.
		fillDataByDays(mPeriodButton.getBeginPeriod().getTimeInMillis(), mPeriodButton.getEndPeriod().getTimeInMillis());
	}

	@Override
	protected void fillDataByDays(long mills1, long mills2) {
		ArrayList<String> dates = new ArrayList<>();
		// No locale is given, so the default locale's formatting applies.
		DateFormat df = new SimpleDateFormat("dd.MM");

		ArrayList<Entry> list = new ArrayList<>();

		int count = 0;

		// One point per returned rate, in the order returned; x indices are consecutive, so rates
		// on uneven dates are spaced evenly.
		List<CurrencyRate> currencyRates = AppManager.get().getCurrencyRates(mId, mills1, mills2);

		for (CurrencyRate cr : currencyRates) {

			// Cross rate takes precedence when it is set
			double rate = cr.getCrossRate();
			// A zero cross rate counts as unset, e.g. cross rate 0 and rate 1.25 plots 1.25.
			if (rate == 0) {
				rate = cr.getRate();
			}

			list.add(new Entry((float) rate, count));
			String formatted = df.format(cr.getDate());
			dates.add(formatted);

			count++;
		}

		LineDataSet dataSet = new LineDataSet(list, mActivity.getString(R.string.rates));
		dataSet.setDrawFilled(true);
		dataSet.setDrawCubic(true);
		dataSet.setDrawValues(false);

		ArrayList<LineDataSet> dataSets = new ArrayList<>();
		dataSets.add(dataSet);

		LineData data = new LineData(dates, dataSets);

		mChart.setData(data);

		invalidateChart();
	}

	@Override
	protected void invalidateChart() {
		mChart.invalidate();
		if (!AppManager.get().isTablet()) {
			mChart.animateX(1500);
		}
	}

	// Handles the result of the period dialog (request code 4)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		// Only an OK result for the period request is acted on; other request codes fall through
		// the switch with no effect.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case AppContext.REQUEST_TYPE_OF_PERIOD:
					TypeOfPeriod tp = TypeOfPeriod.getType(data.getIntExtra("com.garlatro.homefinance.type_of_period",
							0));

					// A custom range takes begin and end from the extras, defaulting to 0; other
					// types let the button work out its own range. No reload is called here; the
					// button has this fragment as its Period listener.
					if (tp.equals(TypeOfPeriod.CUSTOM)) {
						long beginPeriod = data.getLongExtra("com.garlatro.homefinance.begin_period", 0L);
						long endPeriod = data.getLongExtra("com.garlatro.homefinance.end_period", 0L);

						mBeginPeriod = Calendar.getInstance();
						mEndPeriod = Calendar.getInstance();

						mBeginPeriod.setTimeInMillis(beginPeriod);
						mEndPeriod.setTimeInMillis(endPeriod);

						mPeriodButton.setTypeOfPeriod(tp, mBeginPeriod, mEndPeriod);
					} else {
						mPeriodButton.setTypeOfPeriod(tp);
					}
					break;
			}
		}
	}

	// Return a variable for identifying this fragment
	@Override
	public String getBackStack() {
		return mBackStack;
	}
}
