/*
 * Draws a line chart of the balance for each day of a chosen period. onCreate takes the period
 * bounds and period type from the fragment arguments and reads the saved chart font size.
 * onViewCreated calls the base class's periodUpdated. fillDataByDays starts LoadBalanceTask, which
 * reads balances off the UI thread, builds one point per day, and then fills and redraws the chart
 * on the UI thread. Results from the period dialog and the font-size dialog come back through
 * onActivityResult, and a new font size is saved to shared preferences.
 */
package com.garlatro.homefinance.main.gui.fragments.reports;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.ChangeFontSizeDialogFragment;
import com.garlatro.homefinance.main.interfaces.Period;
import com.garlatro.homefinance.main.objects.PeriodAmount;
import com.garlatro.homefinance.main.utils.FormatDecimal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReportBalanceFragment extends ReportSimpleFragment {
	private LineChart mChart;
	/**
	 * Class simple name plus the creation time in milliseconds, so each instance returns its own
	 * tag from getBackStack.
	 */
	private final String mBackStack = ReportBalanceFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();

	/**
	 * Text size for the left-axis labels and the legend, applied in onPostExecute; it defaults to
	 * 12 when no preference is stored.
	 */
	private int mFont;

	private Period mPeriodCallback;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle bundle = getArguments();
		
		// Without arguments, the period fields are not touched here.
		if(bundle != null) {
			mBeginPeriod = Calendar.getInstance();
			mEndPeriod = Calendar.getInstance();
			mBeginPeriod.setTimeInMillis(bundle.getLong("com.garlatro.homefinance.begin_period"));
			mEndPeriod.setTimeInMillis(bundle.getLong("com.garlatro.homefinance.end_period"));

			// If the type key is absent, 3 is passed to TypeOfPeriod.getType.
			mTypeOfPeriod = TypeOfPeriod.getType(bundle.getInt("com.garlatro.homefinance.type_of_period", 3));
		}
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
		mFont = sharedPreferences.getInt("pref_key_balance_font_size", 12);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActionBar actionBar = mActivity.getSupportActionBar();
		if(actionBar != null) {
			// On tablets the title changes only when the main screen is in the master fragment;
			// otherwise the current title is kept.
			if(AppManager.get().isTablet()) {
				if(AppManager.get().isMainScreenInMasterFragment(mActivity)) {
					actionBar.setTitle(mActivity.getString(R.string.app_name) + " - "
									+ mActivity.getString(R.string.Balance));
				}
			}
			else {
				actionBar.setTitle(R.string.Balance);
			}
		}

		View view = inflater.inflate(R.layout.report_line_graph, container, false);
		mChart = (LineChart) view.findViewById(R.id.chart);
		mPeriodButton = new PeriodButton(mActivity, view, this);
		
		mChart.setDescription("");
		mChart.setMinimumWidth(20);

		// Selecting a point shows that point's balance in a short toast; clearing the selection
		// does nothing.
		mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
				float sum = entry.getVal();
				Toast.makeText(getActivity(), FormatDecimal.withTriadsWholeFormat(sum), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNothingSelected() {}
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
		int menuItemId = item.getItemId();
		switch (menuItemId) {
			case R.id.menu_item_change_font_size:
				FragmentManager fm = getFragmentManager();
				ChangeFontSizeDialogFragment changeFontSizeDialogFragment = ChangeFontSizeDialogFragment.newInstance(mFont);
				// The target fragment and request code send the dialog's result to the
				// REQUEST_FONT_SIZE branch of onActivityResult.
				changeFontSizeDialogFragment.setTargetFragment(this, AppContext.REQUEST_FONT_SIZE);
				changeFontSizeDialogFragment.show(fm, AppContext.DIALOG_FONT_SIZE);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		periodUpdated();
	}

	@Override
	protected void fillDataByDays(long beginPeriod, long endPeriod) {
		// Each call starts a new task that fills the given chart when it finishes.
		new LoadBalanceTask(beginPeriod, endPeriod, mChart).execute();
	}


	/**
	 * Rysuje wykres po zmianie wielkości czcionki lub pobraniu danych z bazy.
	 */
	@Override
	protected void invalidateChart() {
		mChart.invalidate();
        // Only non-tablet devices animate the x axis, over 1500 ms; tablets just redraw.
        if(!AppManager.get().isTablet())
		    mChart.animateX(1500);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog leaves both the period and the font unchanged.
		if(resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case AppContext.REQUEST_TYPE_OF_PERIOD:
					int typeOfPeriod = data.getIntExtra("com.garlatro.homefinance.type_of_period", 0);
					TypeOfPeriod type = TypeOfPeriod.getType(typeOfPeriod);
					// Only CUSTOM carries explicit bounds in the extras; if one is missing it
					// defaults to 0L, the epoch.
					if(type.equals(TypeOfPeriod.CUSTOM)) {
						long beginPeriod = data.getLongExtra("com.garlatro.homefinance.begin_period", 0L);
						long endPeriod = data.getLongExtra("com.garlatro.homefinance.end_period", 0L);
						mBeginPeriod = Calendar.getInstance();
						mEndPeriod = Calendar.getInstance();
						mBeginPeriod.setTimeInMillis(beginPeriod);
						mEndPeriod.setTimeInMillis(endPeriod);
						mPeriodButton.setTypeOfPeriod(type, mBeginPeriod, mEndPeriod);
					}
					else {
						mPeriodButton.setTypeOfPeriod(type);
					}
					break;
				case AppContext.REQUEST_FONT_SIZE:
					// If the dialog returns no value, 16 is used.
					int font = data.getIntExtra("com.garlatro.homefinance.main.gui.fragments.dialogfragments.value", 16);
					mFont = font;
					// mFont is set before updateData, so any chart rebuild it triggers uses the
					// new size.
					updateData();

					SharedPreferences sharedPreferences = mActivity.getSharedPreferences("pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("pref_key_balance_font_size", mFont);
					editor.apply();
					break;

			}
		}
	}

	/**
	 * Loads daily balances for [beginPeriod, endPeriod) and fills the chart. The two lists are
	 * written only in doInBackground and read only in onPostExecute, which runs after it.
	 */
	private class LoadBalanceTask extends AsyncTask<Void, Void, Void> {
		private long beginPeriod;
		private final long endPeriod;
		private final LineChart chart;
		private final ProgressDialog dialog;
		final ArrayList<String> xVals = new ArrayList<>();
		final ArrayList<Entry> valsBalance = new ArrayList<>();

		public LoadBalanceTask(long beginPeriod, long endPeriod, LineChart chart) {
			super();
			this.beginPeriod = beginPeriod;
			this.endPeriod = endPeriod;
			this.chart = chart;
			// The progress dialog is created and shown in the constructor, on the thread that
			// builds the task, before execute runs.
			this.dialog = new ProgressDialog(mActivity);

			dialog.show();
			dialog.setMessage(mActivity.getString(R.string.loadData));
		}

		@Override
		protected Void doInBackground(Void... voids) {
			int i = 0;
			float balance = 0;
			DateFormat dateFormat = new SimpleDateFormat("dd.MM");
			ArrayList<PeriodAmount> balanceArray = AppManager.get().getBalance(beginPeriod, endPeriod);
			// Walks the range in fixed steps of 86400000 ms and excludes endPeriod. For example,
			// an end exactly three days after the begin gives three entries with x indexes 0, 1
			// and 2.
			while (beginPeriod < endPeriod) {
				// Only a PeriodAmount whose period equals beginPeriod to the millisecond updates
				// the balance. If several match, the last one wins. A day with no match repeats
				// the previous balance, and days before the first match stay at 0.
				for(PeriodAmount periodAmount : balanceArray) {
					if(periodAmount.getPeriod() == beginPeriod) {
						balance = (float) periodAmount.getAmount();
					}
				}
				valsBalance.add(new Entry(balance, i));
				// Each x label is the day and month of that step and lines up with the entry at
				// the same index.
				xVals.add(dateFormat.format(new Date(beginPeriod)));
				i++;
				// one day in milliseconds
				beginPeriod += 86400000L;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			try {
				// The dialog is dismissed before the chart is built, so it closes even if building
				// the chart fails afterwards.
				dialog.dismiss();
				LineDataSet dataBalance = new LineDataSet(valsBalance, mActivity.getString(R.string.Balance));
				dataBalance.setDrawFilled(true);
				dataBalance.setDrawCubic(true);
				dataBalance.setDrawValues(false);
				dataBalance.setCircleSize(3F);

				ArrayList<LineDataSet> dataSets = new ArrayList<>();
				dataSets.add(dataBalance);
				LineData data = new LineData(xVals, dataSets);
				// The current mFont is read here, so a font change takes effect on the next load.
				chart.getAxisLeft().setTextSize(mFont);
				chart.setData(data);
				chart.getLegend().setTextSize(mFont);
				invalidateChart();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getBackStack() {
		return mBackStack;
	}
}
