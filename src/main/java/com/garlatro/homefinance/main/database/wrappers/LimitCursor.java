/*
 * Wraps a cursor over limit rows and builds a Limit from the current row, or returns null when the
 * cursor is off a row. Period bounds are epoch milliseconds. Currency and account are resolved
 * through AppManager only when their ids are present, the currency at the current date.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.objects.docs.Limit;

import java.util.Calendar;
import java.util.Date;

public class LimitCursor extends CursorWrapper {

    public LimitCursor(Cursor cursor) {
        super(cursor);
    }

    public Limit getLimit() {            // извлечь один лимит, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        Limit component = new Limit(false);
        //устанавливаю свойства лимита данными, извлечёнными из текущей строки текущей выборки:
        component.setId(getString(getColumnIndex("_id")));
        Calendar beginPeriod = Calendar.getInstance();
        // Each bound gets its own Calendar, so changing one period end on the Limit cannot move
        // the other.
        beginPeriod.setTimeInMillis(getLong(getColumnIndex("begin_period")));
        component.setBeginPeriod(beginPeriod);
        Calendar endPeriod = Calendar.getInstance();
        endPeriod.setTimeInMillis(getLong(getColumnIndex("end_period")));
        component.setEndPeriod(endPeriod);
        // Two amounts are read: value into setValue and fact into setFact, both copied as stored.
        component.setValue(getDouble(getColumnIndex("value")));
        component.setFact(getDouble(getColumnIndex("fact")));
        String currencyId = getString(getColumnIndex("currency_id"));
        if (currencyId != null)
            component.setCurrency(AppManager.get().getCurrency(currencyId, new Date()));
        String accountId = getString(getColumnIndex("account_id"));
        // A NULL account_id leaves the limit without an account instead of calling the lookup.
        if (accountId != null)
            component.setAccount(AppManager.get().getAccount(accountId));
        return component;
    }
}
