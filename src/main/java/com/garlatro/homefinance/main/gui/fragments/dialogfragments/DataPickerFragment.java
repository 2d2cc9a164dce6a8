/*
 * Date picker dialog that opens on the day of a Date passed in its arguments, with an optional
 * title resource. When a day is picked, onDateSet builds a new Date with that day and the original
 * hour, minute and second. sendResult then passes it to the target fragment as epoch milliseconds.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.view.ContextThemeWrapper;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DataPickerFragment extends MyDialog implements
		DatePickerDialog.OnDateSetListener {

    public static final String EXTRA_DATE = "com.garlatro.homefinance.date";

    private Date mDate;
    /**
     * Time of day taken from the incoming date, so picking a day does not reset the time.
     */
    private int mHour, mMinute, mSecond;

    private static final String EXTRA_TITLE_ID = "com.garlatro.homefinance.title_id";

    public static DataPickerFragment newInstance(Date date, int title) {
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_DATE, date);
        args.putInt(EXTRA_TITLE_ID, title);

        DataPickerFragment fragment = new DataPickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With no title id stored, onCreateDialog falls back to the default title.
     */
    public static DataPickerFragment newInstance(Date date) {
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_DATE, date);

        DataPickerFragment fragment = new DataPickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    // Samsung devices on API 21-22 get a Holo-themed date picker instead
    private static boolean isBrokenSamsungDevice() {
        // The manufacturer comparison ignores case.
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The date must be present; a null value fails at calendar.setTime.
		this.mDate = (Date) getArguments().getSerializable(EXTRA_DATE);

        int title = getArguments().getInt(EXTRA_TITLE_ID, 0);

        Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.mDate);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which is the same convention DatePickerDialog uses.
		int month = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		this.mHour = calendar.get(Calendar.HOUR_OF_DAY);
		this.mMinute = calendar.get(Calendar.MINUTE);
		this.mSecond = calendar.get(Calendar.SECOND);

        int t;

        // 0 means no title was supplied, because getInt returns 0 when the key is absent.
        if (title == 0)
            t = R.string.date_picker_title;
        else
            t = title;

        Context c= this.mActivity;
        if (isBrokenSamsungDevice())
        {
            // Wraps the activity in a Holo light dialog theme only on those devices; all others
            // use mActivity as is.
            c = new ContextThemeWrapper(this.getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog dpd = new DatePickerDialog(c, this, year, month, dayOfMonth);

        dpd.setTitle(t);

        return dpd;
	}

	private void sendResult() {
		if (getTargetFragment() == null)
			return;

		Intent i = new Intent();
		// Sent as a long, not a Date, so the receiver must read it as a long extra.
		i.putExtra(EXTRA_DATE, mDate.getTime());

		getTargetFragment().onActivityResult(
				getTargetRequestCode(), Activity.RESULT_OK, i);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The GregorianCalendar constructor sets milliseconds to 0 and uses the default time zone.
		// Example: original 14:30:05.250, day picked 10 → that day at 14:30:05.000.
		this.mDate = (new GregorianCalendar(year, monthOfYear, dayOfMonth,
				this.mHour, this.mMinute, this.mSecond)).getTime();

		// Sends on every selection; the picker dialog closes itself after a date is set.
		this.sendResult();
	}
}
