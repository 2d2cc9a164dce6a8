/*
 * Wraps a cursor over goal rows and builds a Goal from the current row, or returns null when the
 * cursor is off a row. The accounts column holds a comma-separated list of ids that is split into
 * a list, after which checkAccounts is called. Currency comes from AppManager at the current date.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.objects.docs.Goal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class GoalCursor extends CursorWrapper {

    public GoalCursor(Cursor cursor) {
        super(cursor);
    }

    public Goal getGoal() {     // извлечь одну цель, соответствующую текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        Goal goal = new Goal(false);
        goal.setId(getString(getColumnIndex("_id")));
        goal.setName(getString(getColumnIndex("name")));
        Calendar finishCalendar = Calendar.getInstance();
        // finish_date holds epoch milliseconds and is always set; a 0 value yields the epoch
        // start.
        finishCalendar.setTimeInMillis(getLong(getColumnIndex("finish_date")));
        goal.setFinishDate(finishCalendar);
        goal.setAmount(getDouble(getColumnIndex("amount")));
        String currencyId = getString(getColumnIndex("currency_id"));
        if (currencyId != null)
            goal.setCurrency(AppManager.get().getCurrency(currencyId, new Date()));
        String description = getString(getColumnIndex("description"));
        if (description != null)
            goal.setDescription(description);
        String accountsArrString = getString(getColumnIndex("accounts"));
        // The accounts column holds ids joined by commas. For example, "a1,a2" becomes [a1, a2];
        // an empty string yields a list with one empty element, and a NULL column cannot be split.
        String[] accountsArr = accountsArrString.split(",");
        ArrayList<String> accounts = new ArrayList<>(Arrays.asList(accountsArr));
        goal.setAccounts(accounts);
        // Called after setAccounts so it works on the list just parsed.
        goal.checkAccounts();
        String image = getString(getColumnIndex("image"));
        if (image != null)
            goal.setImage(image);
        return goal;
    }

}
