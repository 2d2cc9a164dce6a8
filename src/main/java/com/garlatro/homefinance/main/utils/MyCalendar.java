/*
 * Computes the start and end instants of a day, week, month, quarter and year around a given
 * Calendar, and also checks period membership, counts days and formats dates. The range methods
 * read the fields they need, call clear() and set the new date, so they mutate and return the very
 * Calendar passed in. Callers that must keep the original pass a copy from getNewCalendar, as
 * countDayInPeriod does. Starts are set to 00:00:00.000 and ends to 23:59:59 plus 999 ms, so each
 * pair forms an inclusive range that dateInPeriod can test.
 */
package com.garlatro.homefinance.main.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyCalendar
{

    public static Calendar getBeginMonth(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        // clear() wipes every field, milliseconds included, so the set below leaves the time at
        // exactly midnight.
        calendar.clear();
        calendar.set(year, month, 1, 0, 0, 0);

        return calendar;
    }

    public static Calendar getEndMonth(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // This is read before clear() because the actual month length depends on the current year
        // and month, for example 29 for February of a leap year.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        calendar.clear();
        calendar.set(year, month, lastDay, 23, 59, 59);
        // Adding 999 ms puts the end at the last millisecond of the day, so no instant of the
        // month lies after it.
        calendar.add(Calendar.MILLISECOND, 999);

        return calendar;
    }

    /**
     * Returns a 1-based position within the week. When the calendar's week starts on Monday, the
     * raw values (Sunday=1 through Saturday=7) are shifted so that Monday=1 and Sunday=7; for
     * example, Wednesday 4 becomes 3 and Sunday 1 becomes 7. For any other first day, the raw
     * value is returned unchanged.
     */
    public static int getDayOfWeek(Calendar calendar)
    {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int firstDay = calendar.getFirstDayOfWeek();

        if (firstDay == Calendar.MONDAY)
        {
            if (day == 1)
                day = 7;
            else
                day--;

        }
        return day;
    }

    public static Calendar getBeginWeek(Calendar calendar)
    {

        int day = getDayOfWeek(calendar);
        // Steps back day-1 days to the first day of the week. For example, Wednesday at position 3
        // in a Monday week moves back 2 days to Monday; add() rolls over month and year
        // boundaries.
        calendar.add(Calendar.DAY_OF_MONTH, -(day - 1));

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);

        calendar.clear();

        calendar.set(year, month, date, 0, 0, 0);

        return calendar;
    }

    public static Calendar getEndWeek(Calendar calendar)
    {

        // Moves forward to position 7; for example, Wednesday (3) advances 4 days to Sunday.
        int delta = 7 - getDayOfWeek(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, delta);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);

        calendar.clear();

        calendar.set(year, month, date, 23, 59, 59);
        calendar.add(Calendar.MILLISECOND, 999);

        return calendar;
    }

    public static Calendar getBeginDay(Calendar calendar)
    {

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.clear();

        calendar.set(year, month, date, 0, 0, 0);

        return calendar;
    }

    public static Calendar getEndDay(Calendar calendar)
    {

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);


        calendar.clear();
        calendar.set(year, month, date, 23, 59, 59);
        calendar.add(Calendar.MILLISECOND, 999);

        return calendar;
    }

    public static Calendar getBeginQuarter(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int beginMonth = 0;

        // Maps each month to the first month of its quarter; beginMonth stays JANUARY only if the
        // month matches no case.
        switch (month)
        {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
                beginMonth = Calendar.JANUARY;
                break;
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
                beginMonth = Calendar.APRIL;
                break;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                beginMonth = Calendar.JULY;
                break;
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                beginMonth = Calendar.OCTOBER;
                break;
        }

        calendar.clear();
        calendar.set(year, beginMonth, 1, 0, 0, 0);

        return calendar;
    }

    public static Calendar getEndQuarter(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int endMonth = 0;

        switch (month)
        {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
                endMonth = Calendar.MARCH;
                break;
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
                endMonth = Calendar.JUNE;
                break;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                endMonth = Calendar.SEPTEMBER;
                break;
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                endMonth = Calendar.DECEMBER;
                break;
        }

        // A separate calendar on the first of endMonth supplies that month's length, for example
        // 30 for June or 31 for December. It is needed because the argument still points at its
        // original month.
        Calendar cal = Calendar.getInstance();
        cal.set(year, endMonth, 1, 0, 0, 0);
        int endDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        calendar.clear();
        calendar.set(year, endMonth, endDay, 23, 59, 59);
        calendar.add(Calendar.MILLISECOND, 999);

        return calendar;
    }

    public static Calendar getBeginYear(Calendar calendar)
    {

        int year = calendar.get(Calendar.YEAR);

        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);

        return calendar;
    }

    public static Calendar getEndYear(Calendar calendar)
    {
        int year = calendar.get(Calendar.YEAR);

        calendar.clear();
        // December always has 31 days, so the year end needs no length lookup.
        calendar.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
        calendar.add(Calendar.MILLISECOND, 999);

        return calendar;
    }

    /**
     * Copies only the instant into a new Calendar with the default time zone and locale, so later
     * mutation of the copy leaves c untouched.
     */
    public static Calendar getNewCalendar(Calendar c)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(c.getTimeInMillis());
        return calendar;
    }

    public static boolean dateInPeriod(Calendar dateTime, Calendar startDate, Calendar finishDate)
    {
        // Both bounds are inclusive, matching the 23:59:59.999 ends built by the methods above.
        return dateTime.getTimeInMillis() >= startDate.getTimeInMillis() && dateTime.getTimeInMillis() <= finishDate.getTimeInMillis();
    }

    /**
     * Counts calendar days from startDate's day through finishDate's day, inclusive, working on
     * copies so neither argument changes.
     */
    public static int countDayInPeriod(Calendar startDate, Calendar finishDate)
    {
        Calendar newStartDate = getBeginDay(getNewCalendar(startDate));
        Calendar newFinishDate = getEndDay(getNewCalendar(finishDate));
        // One more millisecond turns the end of the finish day into the next midnight, so the span
        // covers whole days.
        newFinishDate.add(Calendar.MILLISECOND, 1);
        // Dividing by 86,400,000 ms per day and rounding absorbs days that are an hour short or
        // long across daylight-saving changes. Start and finish on the same day give 1; the first
        // to the third of a month give 3.
        return (int) Math.round((newFinishDate.getTimeInMillis() - newStartDate.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
    }

    public static String getDateText(Date date)
    {
        // Uses the default locale's default date-and-time style.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(date);
    }

    public static Calendar dateToCalendar(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

}
