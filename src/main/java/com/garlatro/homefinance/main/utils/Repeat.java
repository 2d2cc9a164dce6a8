// Repeat panel of the transaction editor: period type, begin/end/year dates, every N days or weeks, week and month days, finish after N times, auto.
package com.garlatro.homefinance.main.utils;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.DataPickerFragment;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.TimePickerFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads and drives the repeat widgets and holds the three dates the pickers edit. The picked
 * values come back through TransactionFragment, which can store them with the setters; the setters
 * do not refresh the button labels, so updateDates must follow.
 */
public class Repeat implements View.OnClickListener {

    /**
     * These formats use the default locale and serve only the button labels; callers read the
     * dates as Calendars.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance();
    private final DateFormat timeFormat = DateFormat.getTimeInstance();

    private final TransactionFragment mFragment;

    /**
     * By default the begin date and the year date are now and the end date is one month later.
     */
    private Calendar mBeginDate, mEndDate, mYearDate;

    private final RadioGroup mPeriodRG, mFinishRG;
    private final View mDayView, mWeekView, mMonthDaysView;
    private final EditText mEveryDayEt, mEveryWeekEt, mCountRepeatEt;
    private final Button mBeginDateBtn, mBeginTimeBtn, mEndDateBtn, mYearDateBtn;
    private final Switch mAutoSw;
    private final ArrayList<CompoundButton> mWeekDays = new ArrayList<>();
    private final ArrayList<CompoundButton> mMonthDays = new ArrayList<>();

    public Repeat(View plannedView, TransactionFragment fragment) {
        mFragment = fragment;

        mBeginDate = Calendar.getInstance();
        mEndDate = Calendar.getInstance();
        // Calendar.add keeps the day within the target month, so a start on Jan 31 gives an end on
        // the last day of February.
        mEndDate.add(Calendar.MONTH, 1);
        mYearDate = Calendar.getInstance();

        mPeriodRG = (RadioGroup) plannedView.findViewById(R.id.period_radioGroup);
        mDayView = plannedView.findViewById(R.id.day_LL);
        mWeekView = plannedView.findViewById(R.id.week_LL);
        mMonthDaysView = plannedView.findViewById(R.id.monthDays_LL);
        mEveryDayEt = (EditText) plannedView.findViewById(R.id.everyDay_editText);
        mEveryWeekEt = (EditText) plannedView.findViewById(R.id.everyWeek_editText);
        mFinishRG = (RadioGroup) plannedView.findViewById(R.id.finish_radioGroup);
        mCountRepeatEt = (EditText) plannedView.findViewById(R.id.countRepeat_editText);
        mBeginDateBtn = (Button) plannedView.findViewById(R.id.beginDateButton);
        mBeginTimeBtn = (Button) plannedView.findViewById(R.id.beginTimeButton);
        mEndDateBtn = (Button) plannedView.findViewById(R.id.endDateButton);
        mYearDateBtn = (Button) plannedView.findViewById(R.id.yearDateButton);
        mAutoSw = (Switch) plannedView.findViewById(R.id.repeatAuto_SW);

        // Week days are numbered as MyCalendar.getDayOfWeek numbers them: 1 is the first day of
        // the week in this locale.
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        // This array is indexed by the Calendar day constants, SUNDAY being 1 through SATURDAY
        // being 7, and index 0 is not used.
        String[] weekDayNames = DateFormatSymbols.getInstance().getShortWeekdays();
        String[] weekLabels = new String[7];
        for (int i = 1; i <= 7; i++) {
            // With a Monday-first locale, i=1 gives 1%7+1=2, which is MONDAY, i=6 gives 7, which
            // is SATURDAY, and i=7 gives 0+1=1, which is SUNDAY. Every other first day keeps the
            // Sunday-first order.
            int calendarDay = firstDay == Calendar.MONDAY ? i % 7 + 1 : i;
            weekLabels[i - 1] = weekDayNames[calendarDay];
        }
        // The tags are 1 to 7 in display order, so getWeekDaysArray returns positions within the
        // locale's week, not Calendar constants.
        addToggles((LinearLayout) plannedView.findViewById(R.id.weekDays_LL), weekLabels, mWeekDays);

        String[] monthLabels = new String[31];
        for (int i = 1; i <= 31; i++) {
            monthLabels[i - 1] = String.valueOf(i);
        }
        // The 31 labels make five rows of seven, and the last row holds only 29, 30 and 31.
        addToggles((LinearLayout) mMonthDaysView, monthLabels, mMonthDays);

        // The listener is set before check(), so the initial check already runs updatePeriodViews
        // and hides all panels but the day one.
        mPeriodRG.setOnCheckedChangeListener((group, checkedId) -> updatePeriodViews());
        mPeriodRG.check(R.id.day_radioButton);
        mFinishRG.setOnCheckedChangeListener((group, checkedId) -> updateFinishViews());
        // Likewise, the initial check enables the count field and disables the end date button.
        mFinishRG.check(R.id.finishAfter_radioButton);

        mBeginDateBtn.setOnClickListener(this);
        mBeginTimeBtn.setOnClickListener(this);
        mEndDateBtn.setOnClickListener(this);
        mYearDateBtn.setOnClickListener(this);

        // Fills the four labels from the default dates.
        updateDates();
    }

    /**
     * Adds one toggle per label to the vertical container, in rows of seven. The toggle's tag is
     * its number, counted from 1.
     */
    private static void addToggles(LinearLayout container, String[] labels, ArrayList<CompoundButton> toggles) {
        Context context = container.getContext();
        LinearLayout row = null;
        for (int i = 0; i < labels.length; i++) {
            // A new row starts at every seventh label. With weight sum 7 and each toggle taking
            // weight 1 at width 0, the toggles share the row equally; a short last row leaves its
            // right part empty.
            if (i % 7 == 0) {
                row = new LinearLayout(context);
                row.setWeightSum(7);
                container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            ToggleButton toggle = new ToggleButton(context);
            toggle.setTextOn(labels[i]);
            toggle.setTextOff(labels[i]);
            toggle.setChecked(false);
            // Both the TextView and the View minimum widths are zeroed, so a toggle can shrink to
            // its one-seventh share.
            toggle.setMinWidth(0);
            toggle.setMinimumWidth(0);
            // The tag is the 1-based number as an Integer; getCheckedDays casts it back.
            toggle.setTag(i + 1);
            row.addView(toggle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            toggles.add(toggle);
        }
    }

    private void updatePeriodViews() {
        TypeOfPeriod type = getTypeOfPeriod();
        mDayView.setVisibility(type == TypeOfPeriod.DAY ? View.VISIBLE : View.GONE);
        mWeekView.setVisibility(type == TypeOfPeriod.WEEK ? View.VISIBLE : View.GONE);
        mMonthDaysView.setVisibility(type == TypeOfPeriod.MONTH ? View.VISIBLE : View.GONE);
        // Each period type shows only its own controls, and YEAR shows just the year date button.
        mYearDateBtn.setVisibility(type == TypeOfPeriod.YEAR ? View.VISIBLE : View.GONE);
    }

    private void updateFinishViews() {
        mCountRepeatEt.setEnabled(isFinishAfter());
        // Exactly one of the two is enabled at a time: the count field for "finish after", the end
        // date button otherwise.
        mEndDateBtn.setEnabled(!isFinishAfter());
    }

    /**
     * Refreshes all four labels from the current Calendars; call it after any setter.
     */
    public void updateDates() {
        mBeginDateBtn.setText(dateFormat.format(mBeginDate.getTime()));
        mBeginTimeBtn.setText(timeFormat.format(mBeginDate.getTime()));
        mEndDateBtn.setText(dateFormat.format(mEndDate.getTime()));
        mYearDateBtn.setText(dateFormat.format(mYearDate.getTime()));
    }

    /**
     * The pickers answer to TransactionFragment.onActivityResult: 17 begin date, 19 begin time,
     * 6 end date, 18 yearly date.
     */
    @Override
    public void onClick(View view) {
        FragmentManager fm = mFragment.getFragmentManager();
        switch (view.getId()) {
            case R.id.beginDateButton:
                // The picker opens at the calendar's current value. The picked date is not written
                // here; it reaches the target fragment under the request code.
                showDatePicker(fm, mBeginDate, AppContext.REQUEST_BEGIN_DATE);
                break;
            case R.id.beginTimeButton:
                TimePickerFragment timeDialog = TimePickerFragment.newInstance(mBeginDate.getTime());
                // The time picker edits the same begin Calendar as the begin date button, so date
                // and time form one value.
                timeDialog.setTargetFragment(mFragment, AppContext.REQUEST_TIME_DATE);
                timeDialog.show(fm, "time");
                break;
            case R.id.endDateButton:
                showDatePicker(fm, mEndDate, AppContext.REQUEST_END_DATE);
                break;
            case R.id.yearDateButton:
                showDatePicker(fm, mYearDate, AppContext.REQUEST_YEAR_DATE);
                break;
        }
    }

    private void showDatePicker(FragmentManager fm, Calendar calendar, int requestCode) {
        DataPickerFragment dateDialog = DataPickerFragment.newInstance(calendar.getTime());
        dateDialog.setTargetFragment(mFragment, requestCode);
        dateDialog.show(fm, "date");
    }

    public Calendar getBeginDate() {
        // Returns the live Calendar, not a copy, so a caller that changes it changes the panel's
        // state but not the labels until updateDates.
        return mBeginDate;
    }

    public void setBeginDate(Calendar beginDate) {
        mBeginDate = beginDate;
    }

    public Calendar getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Calendar endDate) {
        mEndDate = endDate;
    }

    public Calendar getYearDate() {
        return mYearDate;
    }

    public void setYearDate(Calendar yearDate) {
        mYearDate = yearDate;
    }

    /**
     * Any id other than week, month or year, including no checked button, counts as DAY.
     */
    public TypeOfPeriod getTypeOfPeriod() {
        switch (mPeriodRG.getCheckedRadioButtonId()) {
            case R.id.week_radioButton:
                return TypeOfPeriod.WEEK;
            case R.id.month_radioButton:
                return TypeOfPeriod.MONTH;
            case R.id.year_radioButton:
                return TypeOfPeriod.YEAR;
            default:
                return TypeOfPeriod.DAY;
        }
    }

    public boolean isFinishAfter() {
        return mFinishRG.getCheckedRadioButtonId() == R.id.finishAfter_radioButton;
    }

    public int getCountRepeat() {
        return getNumber(mCountRepeatEt);
    }

    public int getEveryDay() {
        return getNumber(mEveryDayEt);
    }

    public int getEveryWeek() {
        return getNumber(mEveryWeekEt);
    }

    /**
     * An empty or zero field counts as 1, so every series steps forward.
     */
    private static int getNumber(EditText editText) {
        try {
            // For example, " 3 " gives 3, "0" or "-5" gives 1, and "", "abc" or "2147483648",
            // which overflows int, throws and gives 1.
            return Math.max(1, Integer.parseInt(editText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public ArrayList<Integer> getWeekDaysArray() {
        return getCheckedDays(mWeekDays);
    }

    public ArrayList<Integer> getMonthDaysArray() {
        return getCheckedDays(mMonthDays);
    }

    /**
     * The numbers come in toggle order and so are ascending; the list is empty when no toggle is
     * checked.
     */
    private static ArrayList<Integer> getCheckedDays(ArrayList<CompoundButton> toggles) {
        ArrayList<Integer> days = new ArrayList<>();
        for (CompoundButton toggle : toggles) {
            if (toggle.isChecked())
                days.add((Integer) toggle.getTag());
        }
        return days;
    }

    public boolean isAuto() {
        // The auto switch's state is read at the moment of the call; nothing is cached.
        return mAutoSw.isChecked();
    }
}
