/*
 * Reads one row of a planned-turnover query into a CategoriesPlanTurnover holding category, period
 * bounds, currency, amount, line count and budget id. It returns null when the cursor is not on a
 * row and keeps no state beyond the wrapped cursor.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.objects.CategoriesPlanTurnover;

import java.util.Calendar;

/**
 * Показатели планового оборота по категориям
 */

public class CategoriesPlanTurnoverCursor extends CursorWrapper {

    public CategoriesPlanTurnoverCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Expects category_id, begin_period, end_period, currency_id, amount, count_lines and
     * budget_id columns; begin_period and end_period are epoch milliseconds.
     */
    public CategoriesPlanTurnover getCategoriesPlanTurnover() { //  извлечь показатель планового оборота по категории, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        CategoriesPlanTurnover categoriesPlanTurnover = new CategoriesPlanTurnover();
        //устанавливаю свойства показателя данными, извлечёнными из текущей строки текущей выборки:
        categoriesPlanTurnover.setCategory(AppManager.get().getCategory(getString(getColumnIndex("category_id"))));
        Calendar beginPeriod = Calendar.getInstance();
        beginPeriod.setTimeInMillis(getLong(getColumnIndex("begin_period")));
        categoriesPlanTurnover.setBeginDate(beginPeriod);
        Calendar endPeriod = Calendar.getInstance();
        endPeriod.setTimeInMillis(getLong(getColumnIndex("end_period")));
        categoriesPlanTurnover.setEndDate(endPeriod);
        // Unlike the other readers, currency is resolved at the end date of the period rather than
        // at the current date, so endPeriod must be built first.
        categoriesPlanTurnover.setCurrency(AppManager.get().getCurrency(getString(getColumnIndex("currency_id")), endPeriod.getTime()));
        categoriesPlanTurnover.setAmount(getDouble(getColumnIndex("amount")));
        categoriesPlanTurnover.setCountLines(getInt(getColumnIndex("count_lines")));
        categoriesPlanTurnover.setBudgetId(getString(getColumnIndex("budget_id")));
        return categoriesPlanTurnover;
    }

}
