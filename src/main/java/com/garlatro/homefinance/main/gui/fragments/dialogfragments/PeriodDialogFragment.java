/*
 * A dialog for choosing a period type from a radio group, where MONTH is kept if the user changes
 * nothing. Choosing the custom option starts a chain of pickers. A start-date picker reports back
 * to this fragment with REQUEST_START_DATE. That result stores the start and opens an end-date
 * picker with REQUEST_END_DATE. The end result stores the end and shows the range in mPeriodTV. OK
 * sends the type id, plus both dates in milliseconds for CUSTOM, to the target fragment as
 * RESULT_OK. The SHOW_CUSTOM argument can hide the custom option.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
    Диалоговое окно - выбор периода
* */
public class PeriodDialogFragment extends MyDialog
{
    private TypeOfPeriod mTypeOfPeriod;
    private Date mStartDate;
    private Date mEndDate;
    private TextView mPeriodTV;
    /**
     * This is the argument key read in onCreateDialog to decide whether the custom radio button is
     * shown.
     */
    private static final String SHOW_CUSTOM = "com.garlatro.homefinance.show_custom";

    @SuppressWarnings("SameParameterValue")
    public static PeriodDialogFragment newInstance(boolean showCustom)
    {
        Bundle args = new Bundle();
        args.putBoolean(SHOW_CUSTOM, showCustom);
        PeriodDialogFragment fragment = new PeriodDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        View v = mActivity.getLayoutInflater().inflate(R.layout.type_of_period, null);
        // The default is true, so arguments without this key still show the custom option.
        if (!args.getBoolean(SHOW_CUSTOM, true))
        {
            v.findViewById(R.id.custom_radioButton).setVisibility(View.GONE);
        }
        // This is the value sent if the user confirms without changing the radio selection.
        mTypeOfPeriod = TypeOfPeriod.MONTH;
        RadioGroup radioGroup = v.findViewById(R.id.period_radioGroup);
        mPeriodTV = v.findViewById(R.id.period_textView);
        // Tapping the shown range restarts the two-picker chain, so a custom range can be
        // re-picked without leaving the custom option.
        mPeriodTV.setOnClickListener(view ->
        {
            FragmentManager fm = getFragmentManager();
            // Each picker opens at the current date, not at the previously chosen one.
            Date startDate = new Date();
            DataPickerFragment dataPickerFragment = DataPickerFragment.newInstance(startDate, R.string.selectStartDate);
            dataPickerFragment.setTargetFragment(PeriodDialogFragment.this, AppContext.REQUEST_START_DATE);
            dataPickerFragment.show(fm, "com.garlatro.homefinance.date");
        });
        // The listener fires only when the checked button changes, so checking custom again while
        // it is already checked opens nothing.
        radioGroup.setOnCheckedChangeListener((radioGroup1, i) ->
        {
            switch (i)
            {
                case R.id.day_radioButton:
                    mTypeOfPeriod = TypeOfPeriod.DAY;
                    // Hiding the text leaves mStartDate and mEndDate in place, but sendResult only
                    // reads them for CUSTOM.
                    mPeriodTV.setVisibility(View.GONE);
                    break;
                case R.id.week_radioButton:
                    mTypeOfPeriod = TypeOfPeriod.WEEK;
                    mPeriodTV.setVisibility(View.GONE);
                    break;
                case R.id.month_radioButton:
                    mTypeOfPeriod = TypeOfPeriod.MONTH;
                    mPeriodTV.setVisibility(View.GONE);
                    break;
                case R.id.quarter_radioButton:
                    mTypeOfPeriod = TypeOfPeriod.QUARTER;
                    mPeriodTV.setVisibility(View.GONE);
                    break;
                case R.id.year_radioButton:
                    mTypeOfPeriod = TypeOfPeriod.YEAR;
                    mPeriodTV.setVisibility(View.GONE);
                    break;
                case R.id.custom_radioButton:
                    // The type becomes CUSTOM before any date exists; the dates arrive later
                    // through onActivityResult.
                    mTypeOfPeriod = TypeOfPeriod.CUSTOM;
                    FragmentManager fm = getFragmentManager();
                    Date startDate = new Date();
                    DataPickerFragment dataPickerFragment = DataPickerFragment.newInstance(startDate, R.string.selectStartDate);
                    dataPickerFragment.setTargetFragment(PeriodDialogFragment.this, AppContext.REQUEST_START_DATE);
                    dataPickerFragment.show(fm, "com.garlatro.homefinance.date");
                    break;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(v);
        builder.setTitle("");
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        // AlertDialog buttons close the dialog themselves, so the dialog closes even when
        // sendResult returns early and sends nothing.
        builder.setPositiveButton(R.string.Ok, (dialog, which) -> sendResult());
        return builder.create();
    }

    private void sendResult()
    {
        if (getTargetFragment() == null)
        {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("com.garlatro.homefinance.type_of_period", mTypeOfPeriod.getId());
        if (mTypeOfPeriod.equals(TypeOfPeriod.CUSTOM))
        {
            // A CUSTOM choice whose picker chain was cancelled or unfinished sends no result at
            // all.
            if (mStartDate == null || mEndDate == null)
            {
                return;
            }
            intent.putExtra("com.garlatro.homefinance.begin_period", mStartDate.getTime());
            intent.putExtra("com.garlatro.homefinance.end_period", mEndDate.getTime());
        }
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the dates and the chain as they were; no next picker opens.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            return;
        }
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                switch (requestCode)
                {
                    case AppContext.REQUEST_START_DATE:
                        Calendar calendar = Calendar.getInstance();
                        // This calendar value is used only as the fallback when the picker's
                        // intent lacks the date extra.
                        MyCalendar.getBeginDay(calendar);
                        long startDate = data.getLongExtra("com.garlatro.homefinance.date", calendar.getTimeInMillis());
                        calendar.setTimeInMillis(startDate);
                        mStartDate = calendar.getTime();
                        // A confirmed start date immediately opens the end-date picker with the
                        // second request code.
                        FragmentManager fm = getFragmentManager();
                        Date endDate = new Date();
                        DataPickerFragment dataPickerFragment = DataPickerFragment.newInstance(endDate, R.string.selectEndDate);
                        dataPickerFragment.setTargetFragment(PeriodDialogFragment.this, AppContext.REQUEST_END_DATE);
                        dataPickerFragment.show(fm, "com.garlatro.homefinance.date");
                        break;
                    case AppContext.REQUEST_END_DATE:
                        Calendar calendar2 = Calendar.getInstance();
                        MyCalendar.getBeginDay(calendar2);
                        long endDate2 = data.getLongExtra("com.garlatro.homefinance.date", calendar2.getTimeInMillis());
                        calendar2.setTimeInMillis(endDate2);
                        // MyCalendar.getEndDay is applied to the end date only; the start date is
                        // kept exactly as the picker returned it.
                        MyCalendar.getEndDay(calendar2);
                        mEndDate = calendar2.getTime();
                        String dateFormat = "dd MMMM yyyy";
                        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
                        // The pattern gives a two-digit day, the full month name in the default
                        // locale and a four-digit year, and the two dates are joined by " - ".
                        String s = format.format(mStartDate.getTime()) + " - " + format.format(mEndDate.getTime());
                        mPeriodTV.setText(s);
                        // The range text becomes visible only after both pickers have returned OK.
                        mPeriodTV.setVisibility(View.VISIBLE);
                        break;
                }
        }
    }
}
