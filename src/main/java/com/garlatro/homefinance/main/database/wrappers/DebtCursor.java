/*
 * Wraps a cursor over debt rows and builds a Debt from the current row, or returns null when the
 * cursor is off a row. Optional dates stored as 0 are left unset. Currency and agent are resolved
 * through AppManager. The linked account is found last, by the debt's own id.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.DebtType;
import com.garlatro.homefinance.main.objects.docs.Debt;

import java.util.Calendar;
import java.util.Date;

public class DebtCursor extends CursorWrapper {

    public DebtCursor(Cursor cursor) {
        super(cursor);
    }

    public Debt getDebt() {     // извлечь один долг, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        Debt debt = new Debt(false);
        debt.setId(getString(getColumnIndex("_id")));
        debt.setDebtType(DebtType.getType(getInt(getColumnIndex("type_id"))));
        Calendar dateLoan = Calendar.getInstance();
        // date_loan is always set; a NULL or 0 value yields a Calendar at the epoch start rather
        // than no date.
        dateLoan.setTimeInMillis(getLong(getColumnIndex("date_loan")));
        debt.setDateLoan(dateLoan);
        long endDate = getLong(getColumnIndex("end_date"));
        // A stored 0 means no end date, so setEndDate is not called and the debt keeps its
        // default.
        if (endDate != 0) {
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(endDate);
            debt.setEndDate(endCalendar);
        }
        long dateClose = getLong(getColumnIndex("date_close"));
        // Same rule for the closing date: 0 means the debt is open and no close date is set.
        if (dateClose != 0) {
            Calendar dateCloseCalendar = Calendar.getInstance();
            dateCloseCalendar.setTimeInMillis(dateClose);
            debt.setDateClose(dateCloseCalendar);
        }
        debt.setAmount(getDouble(getColumnIndex("amount")));
        String currencyId = getString(getColumnIndex("currency_id"));
        if (currencyId != null)
            debt.setCurrency(AppManager.get().getCurrency(currencyId, new Date()));
        String agentId = getString(getColumnIndex("agent_id"));
        if (agentId != null)
            debt.setAgent(AppManager.get().getAgent(agentId));
        String description = getString(getColumnIndex("description"));
        if (description != null)
            debt.setDescription(description);
        // Must run after setId, because the account is looked up by the debt's id rather than by a
        // column of this row.
        debt.setAccount(AppManager.get().getAccountByDebt(debt.getId()));
        return debt;
    }

}
