/*
 * Lets the user change the hour and minute of a given Date while keeping its day and seconds.
 * onCreateDialog splits the argument date into calendar fields, presets the TimePicker, and on
 * each change rebuilds mDate from the saved year, month, day and second plus the new hour and
 * minute. Pressing OK sends mDate to the target fragment with RESULT_OK.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerFragment extends MyDialog {

    private Date mDate;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mSecond;

    public static final String EXTRA_TIME = "com.garlatro.homefinance.time";

    public static TimePickerFragment newInstance(Date date){
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TIME, date);
        TimePickerFragment f = new TimePickerFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The date argument must be non-null, because Calendar.setTime dereferences it.
        mDate = (Date) getArguments().getSerializable(EXTRA_TIME);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);

        mYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and it is handed back unchanged to GregorianCalendar,
        // which also expects a zero-based month.
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        mSecond = calendar.get(Calendar.SECOND);

        View content = mActivity.getLayoutInflater().inflate(R.layout.dialog_time, null);

        // The clock style follows the system 24-hour setting and the device locale
        boolean is24hour = android.text.format.DateFormat.is24HourFormat(mActivity);

        TimePicker mTimePicker = (TimePicker) content.findViewById(R.id.dialog_time_datepicker);
        mTimePicker.setIs24HourView(is24hour);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);

        // For example, a date at 09:15:42 set to 18:30 becomes 18:30:42 on the same day. The
        // rebuilt value has zero milliseconds and uses the default time zone.
        mTimePicker.setOnTimeChangedListener((view, hourOfDay, minute12) -> {
            mDate = new GregorianCalendar(
                    mYear,
                    mMonth,
                    mDay,
                    hourOfDay,
                    minute12,
                    mSecond
            ).getTime();
            // The argument is overwritten so that a recreated dialog, whose onCreateDialog reads
            // the arguments again, reopens at the edited time instead of the original one.
            getArguments().putSerializable(EXTRA_TIME, mDate);
        });

        // There is no cancel button; closing the dialog any other way sends nothing.
        return new AlertDialog.Builder(mActivity)
                .setView(content)
                .setTitle(R.string.time_picker_title)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            sendResult();
                        })
                .create();
    }

    private void sendResult(){
        if (getTargetFragment() == null) return;
        Intent intent = new Intent();
        // If the time was never changed, this is the original argument date.
        intent.putExtra(EXTRA_TIME, mDate);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

}
