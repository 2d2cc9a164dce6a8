/*
 * Wraps a query cursor over account rows and turns the current row into an Account, or null when
 * the cursor is not on a row. Currency is resolved through AppManager at the current date.
 * Optional hide flags are probed with getColumnIndex, so queries that omit those columns still
 * read. Group accounts with children get their balance recomputed through DbHelper.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.DbHelper;
import com.garlatro.homefinance.main.objects.references.Account;

import java.util.Date;

/**
 * Класс для чтения набора данных из выборки по таблице "Счет"
 */

public class AccountCursor extends CursorWrapper {

    public AccountCursor(Cursor cursor) {
        super(cursor);
    }

    public Account getAccount() {     // извлечь один счет, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        Account account = new Account(false);
        account.setId(getString(getColumnIndex("_id")));
        account.setName(getString(getColumnIndex("name")));
        account.setBalance(getDouble(getColumnIndex("value")));
        // The stored value is copied into prevValue before any recomputation below, so a group
        // account's prevValue keeps the stored figure even when its balance is replaced.
        account.setPrevValue(account.getBalance());
        String currencyId = getString(getColumnIndex("currency_id"));
        if (currencyId != null)
            account.setCurrency(AppManager.get().getCurrency(currencyId, new Date()));
        String description = getString(getColumnIndex("description"));
        if (description != null)
            account.setDescription(description);
        String image = getString(getColumnIndex("image"));
        if (image != null)
            account.setImage(image);
        String parent = getString(getColumnIndex("parent_id"));
        if (parent != null && !parent.isEmpty())
            account.setParent(parent);
        if (getInt(getColumnIndex("deleted")) == 1)
            account.setDeleted(true);
        // getColumnIndex returns -1 for a column the query did not select; the check keeps such
        // queries readable and leaves the flag at its default.
        if (getColumnIndex("hide_in_balance") != -1) {
            if (getInt(getColumnIndex("hide_in_balance")) == 1)
                account.setHideInBalance(true);
        }
        if (getColumnIndex("hide_from_main_screen") != -1) {
            if (getInt(getColumnIndex("hide_from_main_screen")) == 1)
                account.setHideFromMainScreen(true);
        }
        if (getInt(getColumnIndex("is_group")) == 1) {
            account.setGroup(true);
            // has_child is not probed for -1. Any exception from reading it or from computing the
            // balance is printed, and the account is still returned.
            try {
                if (getInt(getColumnIndex("has_child")) == 1) {
                    account.setHasChild();
                    // A group with children takes its balance from DbHelper.getAccountBalance
                    // instead of the stored value column.
                    account.setBalance(DbHelper.getAccountBalance(account));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String debtId = getString(getColumnIndex("debt_id"));
        if (debtId != null && !debtId.isEmpty())
            account.setDebtId(debtId);
        return account;
    }
}
