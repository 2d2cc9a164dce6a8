/*
 * Routines that rewrite stored data. They create or rename debt accounts, re-save transfers,
 * budgets and debt records through their own save methods, and delete transactions posted to debt
 * accounts. They also convert plan-register entries into auto plan transactions, create the
 * fallback category, and set the backup and transaction-count preferences. The cursor loops
 * position with moveToFirst, step with a do-while on moveToNext, and close the cursor when done.
 * The raw deletions run inside SQLiteDatabase transactions, so their deletes commit together or
 * not at all.
 */
package com.garlatro.homefinance.main.utils;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.Alias;
import com.garlatro.homefinance.main.database.wrappers.BudgetCursor;
import com.garlatro.homefinance.main.database.wrappers.DebtCursor;
import com.garlatro.homefinance.main.database.wrappers.RecordDebtCursor;
import com.garlatro.homefinance.main.database.wrappers.TransactionCursor;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.docs.Debt;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;

public class UpdateData {

    public static void fillDebts()
    {
        DebtCursor debts = AppManager.get().getDebts(true);

        // A null or empty cursor ends the method early; a non-null empty cursor is still closed
        // first.
        if (debts == null || debts.getCount() == 0) {
            if (debts != null)
                debts.close();
            return;
        }

        debts.moveToFirst();
        // The do-while relies on moveToFirst having landed on a row, which the count check
        // guarantees.
        do{
            Debt debt = debts.getDebt();

            //счет его не имеет, создадим
            if (debt.getAccount() == null)
            {
                // The new account is tied to the debt by the debt's id, takes the ic_debt drawable
                // name as its image and uses the debt's currency. It is attached to the debt and
                // stored through debt.save(true).
                Account account = new Account(true);
                account.setDebtId(debt.getId());
                account.setImage(AppContext.get().getResources().getResourceEntryName(R.drawable.ic_debt));
                debt.setAccount(account);
                account.setCurrency(debt.getCurrency());
                debt.save(true);

            }
        }while(debts.moveToNext());

        debts.close();
    }

    public static void updateTransactions()
    {
        // Re-saves each money-transfer transaction through Transaction.save(true); what gets
        // rewritten depends on that method.
        TransactionCursor transactions = AppManager.get().getTransactions(TransactionType.MONEY_TRANSFER.getId());
        if (transactions==null||transactions.getCount()==0) {
            if (transactions != null)
                transactions.close();
            return;
        }

        transactions.moveToFirst();
        do {
            Transaction transaction = transactions.getTransaction();
            transaction.save(true);
        }while (transactions.moveToNext());
        transactions.close();
    }

    public static void updateBudgets()
    {
        // Reads every row of doc_Budget and re-saves each budget through save(true).
        BudgetCursor budgets = new BudgetCursor(AppManager.getDbHelper().queryItems("doc_Budget", ""));
        if (budgets.getCount()==0) {
            budgets.close();
            return;
        }

        budgets.moveToFirst();

        do {
            budgets.getBudget().save(true);
        }while (budgets.moveToNext());

        budgets.close();
    }

    public static void updateDebts() {
        // Update debt account name
        DebtCursor debts = new DebtCursor(AppManager.getDbHelper().queryItems("doc_Debt", ""));
        // Each debt account is renamed to its agent's name; debts without an account are skipped.
        if (debts.getCount()!=0)
        {
            debts.moveToFirst();

            do{
                Debt debt = debts.getDebt();
                Account account = debt.getAccount();
                if (account!=null)
                {
                    account.setName(debt.getAgent().getName());
                    account.save(false);
                }
            }while(debts.moveToNext());
        }
        debts.close();

        // Remove debt transactions
        SQLiteDatabase db = AppManager.getDbHelper().getWritableDatabase();
        // One database transaction wraps the whole loop. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back every delete.
        db.beginTransaction();
        try {
            // Selects register rows whose account has a non-empty debt_id, that is, rows posted to
            // debt accounts.
            Cursor cursor = db.rawQuery("SELECT  * FROM reg_Transactions tr\n" +
                    "INNER JOIN [ref_Accounts] ac \n" +
                    "ON ac._id = tr.account_id \n" +
                    "WHERE ac.debt_id <> ''", null);

            if (cursor.getCount() != 0) {

                cursor.moveToFirst();
                do {
                    // The register row and the transaction document share this id, so one value
                    // removes both.
                    String id = cursor.getString(cursor.getColumnIndex("transaction_id"));
                    db.delete("reg_Transactions", "transaction_id = ?", new String[]{id});
                    db.delete("doc_transaction", "_id = ?", new String[]{id});
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        // Update debt records
        RecordDebtCursor recordDebts = new RecordDebtCursor(AppManager.getDbHelper().queryItems("reg_Records_debt", " ORDER BY period DESC"));
        // Debt records are re-saved newest period first, after the debt transactions above are
        // gone. A record whose save throws is logged and skipped, so the remaining records are
        // still processed.
        if (recordDebts.getCount() > 0 ) {
            recordDebts.moveToFirst();
            do {
                try {
                    recordDebts.getRecordDebt().save(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while(recordDebts.moveToNext());
        }
        recordDebts.close();
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk asynchronously.
     */
    public static void enableBackups()
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(AppContext.get()).edit();

        editor.putBoolean("pref_key_auto_backup", true);
        editor.apply();
    }

    public static void disableBackups()
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(AppContext.get()).edit();

        editor.putBoolean("pref_key_auto_backup", false);
        editor.apply();
    }

    static void fillCountTransactions()
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(AppContext.get()).edit();

        // Caches the database helper's current transaction count under pref_count_transactions.
        editor.putLong("pref_count_transactions", AppManager.getDbHelper().getCountTransactions());
        editor.apply();
    }

    static void createNoNameCategory()
    {
        AppManager appManager = AppManager.get();
        Category category = appManager.getCategory(Alias.ID_NONAME_CATEGORY);

        // The category is created only when none has Alias.ID_NONAME_CATEGORY, so repeated calls
        // add nothing. The new category is an expense named by R.string.not_distributed, with the
        // cat_fines image.
        if (category == null) {
            category = new Category(true);
            category.setId(Alias.ID_NONAME_CATEGORY);
            category.setName(AppContext.get().getString(R.string.not_distributed));
            category.setTransactionType(TransactionType.EXPENSE);
            category.setImage(AppContext.get().getResources().getResourceEntryName(R.drawable.cat_fines));

            category.save(true);
        }
    }

    static void updatePlanTransactions() {
        // Move transactions from the plan register into auto plan transactions
        SQLiteDatabase dataBase = AppManager.getDbHelper().getWritableDatabase();
        dataBase.beginTransaction();
        try {
            // Joining each transaction document with its plan-register row limits the conversion
            // to transactions still listed in reg_planTransaction.
            String selectQuery = "select * from doc_transaction tr inner join [reg_planTransaction] reg_Tr\n" +
                    "     on tr.[_id] = reg_Tr.[transaction_id]";
            Cursor transactionsCursor = dataBase.rawQuery(selectQuery, null);
            TransactionCursor planTransactions = new TransactionCursor(transactionsCursor);
            // moveToFirst returns false for an empty result, which skips the inner transaction
            // entirely.
            if (planTransactions.moveToFirst()) {
                // This transaction nests inside the outer one, and SQLiteDatabase commits the
                // nested work only when the outermost transaction ends successfully.
                dataBase.beginTransaction();
                try {
                    do {
                        Transaction transaction = planTransactions.getTransaction();
                        // The register row is deleted and the transaction is saved flagged as auto
                        // and plan, so it leaves reg_planTransaction and carries its plan status
                        // itself.
                        dataBase.delete("reg_planTransaction", "transaction_id = ? ", new String[]{transaction.getId()});
                        transaction.setAuto(true);
                        transaction.setPlan(true);
                        transaction.save(false);
                    } while (planTransactions.moveToNext());
                    dataBase.setTransactionSuccessful();
                } finally {
                    dataBase.endTransaction();
                }
            }

            transactionsCursor.close();
            planTransactions.close();
            dataBase.setTransactionSuccessful();
        } finally {
            dataBase.endTransaction();
        }

    }
}
