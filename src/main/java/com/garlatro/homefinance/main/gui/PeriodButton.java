/*
 * A period selector that takes over the LinearLayout with id period_view in a given root view and
 * holds a begin and end Calendar plus a period type. The previous and next arrows shift the range
 * by one period; tapping the text opens PeriodDialogFragment aimed at the host fragment. After
 * each change the label is redrawn through updatePeriod and the host fragment, which must
 * implement PeriodButton.Period, is told through periodUpdated.
 */
package com.garlatro.homefinance.main.gui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.fragments.dialogfragments.PeriodDialogFragment;
import com.garlatro.homefinance.main.utils.MyCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PeriodButton extends LinearLayout implements View.OnClickListener {

    /**
     * "LLLL" yields the standalone month name, used for the month and quarter labels.
     */
    private final SimpleDateFormat monthYearFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    private final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
    private Fragment mFragment;
    private Period mPeriod;
    private Calendar mBeginPeriod, mEndPeriod;
    private TypeOfPeriod mTypeOfPeriod;

    /**
     * Starts on the month range built from the current time. If the context is not an Activity or
     * period_view is not a LinearLayout, the constructor returns early and every field stays null.
     */
    @SuppressWarnings("all")
    public PeriodButton(Context context, View rootView, Fragment fragment) {
        super(context);
        if (!(context instanceof Activity))
            return;
        View view = rootView.findViewById(R.id.period_view);
        if (!(view instanceof LinearLayout))
            return;
        mFragment = fragment;
        // Throws ClassCastException when the fragment does not implement Period.
        mPeriod = (Period) mFragment;
        mTypeOfPeriod = TypeOfPeriod.MONTH;
        mBeginPeriod = MyCalendar.getBeginMonth(Calendar.getInstance());
        mEndPeriod = MyCalendar.getEndMonth(Calendar.getInstance());
        Create(view);
    }

    /**
     * The given Calendars are stored by reference, so the arrow handlers later call add on the
     * caller's own objects.
     */
    @SuppressWarnings("all")
    public PeriodButton(Context context, View rootView, TypeOfPeriod typeOfPeriod, Calendar beginPeriod, Calendar endPeriod, Fragment fragment) {
        super(context);
        if (!(context instanceof Activity))
            return;
        View view = rootView.findViewById(R.id.period_view);
        if (!(view instanceof LinearLayout))
            return;
        mFragment = fragment;
        mPeriod = (Period) mFragment;
        mTypeOfPeriod = typeOfPeriod;
        mBeginPeriod = beginPeriod;
        mEndPeriod = endPeriod;
        Create(view);
    }

    /**
     * Sets the range through MyCalendar.getBeginDay and getEndDay and then redraws and notifies,
     * even when the type has not changed.
     */
    public void setTypeOfPeriod(TypeOfPeriod typeOfPeriod, Calendar beginPeriod, Calendar endPeriod) {
        mBeginPeriod = MyCalendar.getBeginDay(beginPeriod);
        mEndPeriod = MyCalendar.getEndDay(endPeriod);
        mTypeOfPeriod = typeOfPeriod;
        updatePeriod();
        mPeriod.periodUpdated();
    }

    public TypeOfPeriod getTypeOfPeriod() {
        return mTypeOfPeriod;
    }

    /**
     * Does nothing when the type is unchanged. Otherwise the range is rebuilt from the current
     * time for the new type; CUSTOM has no case here, so it keeps the old range and only redraws
     * and notifies.
     */
    public void setTypeOfPeriod(TypeOfPeriod typeOfPeriod) {
        if (!mTypeOfPeriod.equals(typeOfPeriod)) {
            mTypeOfPeriod = typeOfPeriod;
            switch (mTypeOfPeriod) {
                case YEAR:
                    mBeginPeriod = MyCalendar.getBeginYear(Calendar.getInstance());
                    mEndPeriod = MyCalendar.getEndYear(Calendar.getInstance());
                    break;
                case QUARTER:
                    mBeginPeriod = MyCalendar.getBeginQuarter(Calendar.getInstance());
                    mEndPeriod = MyCalendar.getEndQuarter(Calendar.getInstance());
                    break;
                case MONTH:
                    mBeginPeriod = MyCalendar.getBeginMonth(Calendar.getInstance());
                    mEndPeriod = MyCalendar.getEndMonth(Calendar.getInstance());
                    break;
                case WEEK:
                    mBeginPeriod = MyCalendar.getBeginWeek(Calendar.getInstance());
                    mEndPeriod = MyCalendar.getEndWeek(Calendar.getInstance());
                    break;
                case DAY:
                    mBeginPeriod = MyCalendar.getBeginDay(Calendar.getInstance());
                    mEndPeriod = MyCalendar.getEndDay(Calendar.getInstance());
                    break;
            }
            updatePeriod();
            mPeriod.periodUpdated();
        }
    }

    /**
     * Moves the placeholder's children, layout params and background into this view, then puts
     * this view into the parent at the placeholder's index so that sibling order stays the same.
     */
    private void Create(View view) {

        LinearLayout linearLayout = (LinearLayout) view;
        setLayoutParams(linearLayout.getLayoutParams());
        // Each child is removed before addView because Android throws when a view that still has a
        // parent is added; index 0 is taken each time since removal shifts the rest down.
        while (linearLayout.getChildCount() > 0) {
            View child = linearLayout.getChildAt(0);
            linearLayout.removeViewAt(0);
            addView(child);
        }
        setBackground(view.getBackground());
        linearLayout.removeAllViews();
        ViewGroup viewGroup = (ViewGroup) linearLayout.getParent();
        int index = viewGroup.indexOfChild(linearLayout);
        viewGroup.removeView(linearLayout);
        viewGroup.addView(this, index);

        // Takes over period_view so that later lookups by that id reach this button.
        setId(R.id.period_view);

        // These casts assume the moved children include these ids with these view types; otherwise
        // a cast fails or the click setup meets null.
        ImageView prevImageView = (ImageView) findViewById(R.id.prev_period_imageView);
        ImageView nextImageView = (ImageView) findViewById(R.id.next_period_imageView);
        TextView textView = (TextView) findViewById(R.id.period_textView);

        prevImageView.setOnClickListener(this);
        nextImageView.setOnClickListener(this);
        textView.setOnClickListener(this);

        // Draws the first label without calling periodUpdated.
        updatePeriod();
    }

    private void setText(CharSequence s) {
        View v = findViewById(R.id.period_textView);
        if (v instanceof TextView) {
            ((TextView) v).setText(s);
        }
    }

    public Calendar getBeginPeriod() {
        return mBeginPeriod;
    }

    public Calendar getEndPeriod() {
        return mEndPeriod;
    }

    /**
     * Every tap vibrates first; any view other than the label is treated as an arrow and shifts by
     * the step for the current type, for example 3 months for QUARTER.
     */
    @Override
    public void onClick(View view) {
        AppManager.vibrate();
        if (view.getId() == R.id.period_textView) {
            FragmentManager fm = mFragment.getFragmentManager();
            // The dialog's result comes back to the host fragment under REQUEST_TYPE_OF_PERIOD.
            final PeriodDialogFragment periodDialogFragment = PeriodDialogFragment.newInstance(true);
            periodDialogFragment.setTargetFragment(mFragment, AppContext.REQUEST_TYPE_OF_PERIOD);
            periodDialogFragment.show(fm, "com.garlatro.homefinance.choose_type_of_period");
        } else {
            switch (mTypeOfPeriod) {
                case YEAR:
                    changePeriodInMonth(12, view);
                    break;
                case QUARTER:
                    changePeriodInMonth(3, view);
                    break;
                case MONTH:
                    changePeriodInMonth(1, view);
                    break;
                case WEEK:
                    changePeriodInDays(7, view);
                    break;
                case DAY:
                    changePeriodInDays(1, view);
                    break;
                case CUSTOM:
                    // Moves by the range's own length. Begin 1 Mar 00:00 and end 10 Mar 23:59 give
                    // 9 days 23 hours 59 minutes, which truncates to 9, plus 1 makes 10, so next
                    // shows 11 to 20 Mar.
                    changePeriodInDays(getCountDays(mBeginPeriod, mEndPeriod) + 1, view);
                    break;
            }
        }
    }

    /**
     * Whole days between the two instants, truncated by integer division; the divisor 86,400,000
     * fits in an int.
     */
    private int getCountDays(Calendar beginPeriod, Calendar endPeriod) {
        return (int)((endPeriod.getTimeInMillis() - beginPeriod.getTimeInMillis()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Shifts both ends by the same number of days and passes the end through MyCalendar.getEndDay.
     * A view id other than the two arrows changes nothing and sends no notice.
     */
    private void changePeriodInDays(int count, View view) {
        switch (view.getId()) {
            case R.id.prev_period_imageView:
                mBeginPeriod.add(Calendar.DATE, -count);
                mEndPeriod.add(Calendar.DATE, -count);
                mEndPeriod = MyCalendar.getEndDay(mEndPeriod);
                updatePeriod();
                mPeriod.periodUpdated();
                break;
            case R.id.next_period_imageView:
                mBeginPeriod.add(Calendar.DATE, count);
                mEndPeriod.add(Calendar.DATE, count);
                mEndPeriod = MyCalendar.getEndDay(mEndPeriod);
                updatePeriod();
                mPeriod.periodUpdated();
                break;
        }
    }

    /**
     * Only the begin moves, by addVal months; for example MONTH with begin 1 Jan and prev gives 1
     * Dec of the year before. The end is then copied from the begin and passed to the matching
     * MyCalendar end helper. Unlike the day shift, this redraws and notifies even for an unknown
     * id.
     */
    private void changePeriodInMonth(int addVal, View view) {
        switch (view.getId()) {
            case R.id.prev_period_imageView:
                mBeginPeriod.add(Calendar.MONTH, (-1) * addVal);
                break;
            case R.id.next_period_imageView:
                mBeginPeriod.add(Calendar.MONTH, addVal * 1);
                break;
        }
        if (mTypeOfPeriod.equals(TypeOfPeriod.MONTH)) {
            mEndPeriod.setTimeInMillis(mBeginPeriod.getTimeInMillis());
            MyCalendar.getEndMonth(mEndPeriod);
        } else if (mTypeOfPeriod.equals(TypeOfPeriod.QUARTER)) {
            mEndPeriod.setTimeInMillis(mBeginPeriod.getTimeInMillis());
            MyCalendar.getEndQuarter(mEndPeriod);
        } else if (mTypeOfPeriod.equals(TypeOfPeriod.YEAR)) {
            mEndPeriod.setTimeInMillis(mBeginPeriod.getTimeInMillis());
            MyCalendar.getEndYear(mEndPeriod);
        }
        updatePeriod();
        mPeriod.periodUpdated();
    }

    /**
     * YEAR shows only the begin's year, MONTH and DAY show only the begin, and QUARTER, WEEK and
     * CUSTOM show begin - end.
     */
    private void updatePeriod() {
        switch (mTypeOfPeriod) {
            case YEAR:
                setText(yearFormat.format(mBeginPeriod.getTime()));
                break;
            case QUARTER:
                setText(monthYearFormat.format(mBeginPeriod.getTime()) + " - " +
                        monthYearFormat.format(mEndPeriod.getTime())
                );
                break;
            case MONTH:
                setText(monthYearFormat.format(mBeginPeriod.getTime()));
                break;
            case WEEK:
                setText(dayFormat.format(mBeginPeriod.getTime()) + " - " +
                        dayFormat.format(mEndPeriod.getTime())
                );
                break;
            case DAY:
                setText(dayFormat.format(mBeginPeriod.getTime()));
                break;
            case CUSTOM:
                setText(dayFormat.format(mBeginPeriod.getTime()) + " - " +
                        dayFormat.format(mEndPeriod.getTime())
                );
                break;
        }
    }

    /**
     * Implemented by the host fragment; periodUpdated runs after each range change made through
     * this button.
     */
    public interface Period {
        void periodUpdated();
    }
}
