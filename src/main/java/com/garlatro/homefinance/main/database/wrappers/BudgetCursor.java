/*
 * Wraps a cursor over budget rows and builds a Budget from the current row, or returns null when
 * the cursor is before the first or after the last row. Category and currency come from AppManager
 * by stored id. The currency is resolved at the current date rather than at a budget date.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.objects.docs.Budget;

import java.util.Calendar;
import java.util.Date;

public class BudgetCursor extends CursorWrapper {

    public BudgetCursor(Cursor cursor) {
        super(cursor);
    }

    public Budget getBudget () {            // извлечь один бюджет, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        Budget budget = new Budget(false);
        //устанавливаю свойства бюджета данными, извлечёнными из текущей строки текущей выборки:
        budget.setId(getString(getColumnIndex("_id")));
        budget.setCategory(AppManager.get().getCategory(getString(getColumnIndex("category_id"))));
        budget.setCurrency(AppManager.get().getCurrency(getString(getColumnIndex("currency_id")), new Date()));
        Calendar beginPeriod = Calendar.getInstance();
        // begin_period and end_period hold epoch milliseconds; each goes into its own Calendar, so
        // the two dates never share an instance.
        beginPeriod.setTimeInMillis(getLong(getColumnIndex("begin_period")));
        budget.setBeginDate(beginPeriod);
        Calendar endPeriod = Calendar.getInstance();
        endPeriod.setTimeInMillis(getLong(getColumnIndex("end_period")));
        budget.setEndDate(endPeriod);
        budget.setAmount(getDouble(getColumnIndex("amount")));
        budget.setCountPeriod(getInt(getColumnIndex("count_period")));
        // The period type is stored as an integer code and mapped back through
        // TypeOfPeriod.getType; count_period is copied as a plain count.
        budget.setTypeOfPeriod(TypeOfPeriod.getType(getInt(getColumnIndex("type_of_period"))));
        return budget;
    }

}
