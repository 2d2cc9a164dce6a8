/*
 * Wraps an Android cursor over debt-record rows and turns the current row into a RecordDebt. Both
 * getters read the same columns in the same way. The one-argument variant attaches a Debt the
 * caller already holds, instead of looking one up by debt_id through AppManager. Callers must move
 * the cursor onto a row first, since both getters return null before the first row or after the
 * last one.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.RecordDebtType;
import com.garlatro.homefinance.main.objects.docs.Debt;
import com.garlatro.homefinance.main.objects.docs.RecordDebt;

import java.util.Calendar;

public class RecordDebtCursor extends CursorWrapper
{
    public RecordDebtCursor(Cursor cursor)
    {
        super(cursor);
    }

    /**
     * Builds a RecordDebt from the current row and resolves the account and debt ids through
     * AppManager.
     */
    public RecordDebt getRecordDebt()
    {
        if (isBeforeFirst() || isAfterLast())
            return null;

        RecordDebt recordDebt = new RecordDebt(false);
        recordDebt.setId(getString(getColumnIndex("_id")));
        recordDebt.setRecordDebtType(RecordDebtType.getType(getInt(getColumnIndex("type_id"))));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getLong(getColumnIndex("period")));
        recordDebt.setPeriod(calendar);
        String accountId = getString(getColumnIndex("account_id"));
        // Only non-null ids are looked up; a null account_id or debt_id leaves that field as the
        // RecordDebt(false) constructor set it.
        if (accountId != null)
            recordDebt.setAccount(AppManager.get().getAccount(accountId));
        String debtId = getString(getColumnIndex("debt_id"));
        if (debtId != null)
            recordDebt.setDebt(AppManager.get().getDebt(debtId));
        // The stored amount is not used as read: it is multiplied by the record's coefficient, so
        // a stored 100 with a coefficient of -1 becomes -100.
        double amount = getDouble(getColumnIndex("amount")) * recordDebt.getCoefficient();
        recordDebt.setAmount(amount);
        String description = getString(getColumnIndex("description"));
        if (description != null)
            recordDebt.setDescription(description);

        return recordDebt;
    }

    /**
     * Same mapping as getRecordDebt(), but the Debt comes from the caller, so the debt_id column
     * is neither read nor needed; whatever is passed, null included, is set as is.
     */
    public RecordDebt getRecordDebt(Debt debt)
    {
        if (isBeforeFirst() || isAfterLast())
            return null;

        RecordDebt recordDebt = new RecordDebt(false);
        recordDebt.setId(getString(getColumnIndex("_id")));
        recordDebt.setRecordDebtType(RecordDebtType.getType(getInt(getColumnIndex("type_id"))));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getLong(getColumnIndex("period")));
        recordDebt.setPeriod(calendar);
        String accountId = getString(getColumnIndex("account_id"));
        if (accountId != null)
            recordDebt.setAccount(AppManager.get().getAccount(accountId));
        recordDebt.setDebt(debt);
        double amount = getDouble(getColumnIndex("amount")) * recordDebt.getCoefficient();
        recordDebt.setAmount(amount);
        String description = getString(getColumnIndex("description"));
        if (description != null)
            recordDebt.setDescription(description);

        return recordDebt;
    }
}
