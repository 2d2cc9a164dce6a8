/*
 * Base for period-driven reports: subclasses supply fillDataByDays and invalidateChart, while this
 * class holds the period type, range and PeriodButton they share. When the button reports a change
 * through periodUpdated, updateData hands its current range to fillDataByDays.
 */
package com.garlatro.homefinance.main.gui.fragments.reports;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.PeriodButton;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.util.Calendar;

public abstract class ReportSimpleFragment
		extends MyFragment
		implements PeriodButton.Period {

	/**
	 * Package-private so subclasses in this package read and replace these fields directly.
	 */
	TypeOfPeriod mTypeOfPeriod;

	Calendar mBeginPeriod;
	Calendar mEndPeriod;

	PeriodButton mPeriodButton;

	@Override
	public void periodUpdated() {
		updateData();
	}

	/**
	 * mPeriodButton must already be set, which subclasses do in onCreateView.
	 */
	void updateData() {

		// Refresh data
		fillDataByDays(mPeriodButton.getBeginPeriod().getTimeInMillis(),
				mPeriodButton.getEndPeriod().getTimeInMillis());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps these fields across configuration changes.
		setRetainInstance(true);

		// Defaults to the current month; subclasses may override after calling super.
		mTypeOfPeriod = TypeOfPeriod.MONTH;

		mBeginPeriod = MyCalendar.getBeginMonth(Calendar.getInstance());
		mEndPeriod = MyCalendar.getEndMonth(Calendar.getInstance());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The up arrow is set only on phones; any exception here is printed and ignored.
		if (!AppManager.get().isTablet()) {
			try {
				ActionBar ab = mActivity.getSupportActionBar();
				if (ab != null) {
					ab.setDisplayHomeAsUpEnabled(true);
					ab.setHomeAsUpIndicator(R.mipmap.ic_back);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	abstract protected void fillDataByDays(long mills1, long mills2);

	protected abstract void invalidateChart();
}
