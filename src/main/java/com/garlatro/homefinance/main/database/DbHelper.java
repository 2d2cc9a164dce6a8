/*
 * Manages the app's SQLite database as an SQLiteOpenHelper. On first launch it copies a prepared
 * database file from assets and seeds default categories, and onUpgrade adds tables and columns
 * step by step up to VERSION. Writes pair a document row (doc_transaction, doc_Budget, doc_Debt
 * and others) with derived register rows in reg_Transactions, reg_CategoriesTurnover,
 * reg_CategoriesPlanTurnover or reg_Records_debt, then recompute the balance cached in
 * ref_Accounts.value from those registers, so register rows must be written before
 * getAccountBalance runs. Reads return cursor wrappers or totals converted to the main currency
 * with the latest reg_CurrenciesRate row at or before each period. Changed and removed objects are
 * queued in ObjectsFB and later pushed or removed through FB by sendObjectsToFB and
 * removeObjectsFromFB.
 */
package com.garlatro.homefinance.main.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.database.db.DbCurrency;
import com.garlatro.homefinance.main.database.wrappers.AccountCursor;
import com.garlatro.homefinance.main.database.wrappers.AgentCursor;
import com.garlatro.homefinance.main.database.wrappers.BudgetCursor;
import com.garlatro.homefinance.main.database.wrappers.CategoriesPlanTurnoverCursor;
import com.garlatro.homefinance.main.database.wrappers.CategoryCursor;
import com.garlatro.homefinance.main.database.wrappers.DebtCursor;
import com.garlatro.homefinance.main.database.wrappers.GoalCursor;
import com.garlatro.homefinance.main.database.wrappers.LimitCursor;
import com.garlatro.homefinance.main.database.wrappers.PeriodAmountCursor;
import com.garlatro.homefinance.main.database.wrappers.RecordDebtCursor;
import com.garlatro.homefinance.main.database.wrappers.TemplateCursor;
import com.garlatro.homefinance.main.database.wrappers.TransactionCursor;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.RecordsType;
import com.garlatro.homefinance.main.enums.TransactionKind;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.SimpleObjectFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy.SimpleObject;
import com.garlatro.homefinance.main.interfaces.Item;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.objects.BackUp;
import com.garlatro.homefinance.main.objects.PeriodAmount;
import com.garlatro.homefinance.main.objects.docs.Budget;
import com.garlatro.homefinance.main.objects.docs.Debt;
import com.garlatro.homefinance.main.objects.docs.Goal;
import com.garlatro.homefinance.main.objects.docs.Limit;
import com.garlatro.homefinance.main.objects.docs.RecordDebt;
import com.garlatro.homefinance.main.objects.docs.Template;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Agent;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.tables.TableValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single access point for every table the app uses; most methods either build ContentValues from a
 * domain object and write them, or run raw SQL and hand back a cursor wrapper or a computed
 * number.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Name of the asset copied on first run and also of the file under the app's databases
     * directory; backupDatabase reads the same path.
     */
    private static final String DBNAME = "mMoney.db";
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade whenever the stored schema version is
     * lower; the last migration step in onUpgrade targets 28.
     */
    private static final int VERSION = 28;
    /**
     * Needed by copyDataBase, fillCategories, backupDatabase and the network check in the FB sync
     * methods, so it is assigned in the constructor before createDB can run.
     */
    private final Context mContext;
    /**
     * Absolute file path of the live database, used to test whether the file exists and as the
     * copy target.
     */
    private final String dbPath;
    /**
     * Connection opened by the constructor or createDB and used by most read queries; writes
     * mostly take getWritableDatabase instead and wrap their work in a transaction.
     */
    private SQLiteDatabase db;

    /**
     * Left empty: the tables are expected to come with the database file that copyDataBase places
     * at dbPath before the helper first opens it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Maps a Transaction to doc_transaction columns. Which columns are filled depends on the type:
     * a transfer gets account_to_id and amount_to, a balance adjustment or opening balance gets
     * neither a category nor a target account, and every other type must have a category or
     * getCategory().getId() throws. Null strings are stored as "" so later equality checks work.
     * The returned values are later trimmed by insertTransaction to fill doc_last_transaction.
     */
    public static ContentValues fillTransaction(Transaction transaction) {
        ContentValues values = new ContentValues();
        // The date is stored as epoch milliseconds; a transaction without a date throws here.
        values.put("date_transaction", transaction.getDate().getTime());
        values.put("_id", transaction.getId());
        // An empty currency_id means the transaction is in the account's own currency; a non-empty
        // one means amount_to carries the converted value.
        if (transaction.getCurrency() == null)
            values.put("currency_id", "");
        else
            values.put("currency_id", transaction.getCurrency().getId());
        values.put("transaction_type_id", transaction.getTransactionType().getId());
        // For a transfer, amount is taken from the source account and amount_to is what arrives in
        // the target account.
        if (transaction.getTransactionType() == TransactionType.MONEY_TRANSFER) {
            values.put("account_to_id", transaction.getAccountTo().getId());
            values.put("amount_to", transaction.getAmountTo());
        } else if (transaction.getTransactionType() == TransactionType.BALANCE_ADJUSTMENT
                || transaction.getTransactionType() == TransactionType.OPENING_BALANCE) {

        } else {
            values.put("category_id", transaction.getCategory().getId());
        }
        // amount_to is also written for any type whenever a separate currency is set, for example
        // an expense paid in another currency keeps both the entered amount and the
        // account-currency amount.
        if (transaction.getCurrency() != null)
            values.put("amount_to", transaction.getAmountTo());
        if (transaction.getDescription() == null)
            values.put("description", "");
        else
            values.put("description", transaction.getDescription());

        // account_id is simply omitted when there is no account, leaving the column at its default
        // on insert or unchanged on update.
        if (transaction.getAccount() != null)
            values.put("account_id", transaction.getAccount().getId());
        values.put("amount", transaction.getAmount());
        // Booleans are stored as 1 or 0, matching the plan = 0 / plan = 1 filters used by the
        // queries below.
        if (transaction.isAuto())
            values.put("auto", 1);
        else
            values.put("auto", 0);
        if (transaction.isPlan())
            values.put("plan", 1);
        else
            values.put("plan", 0);
        if (transaction.getTextSMS() == null)
            values.put("textSMS", "");
        else
            values.put("textSMS", transaction.getTextSMS());

        return values;
    }

    /**
     * Writes category turnover for an actual income or expense: one row for the transaction's own
     * category and a copy for each ancestor. Because every ancestor gets its own row, a group
     * category's total can be read with a plain category_id filter without walking the tree. For
     * example, a 40 expense in a repair category under a car group produces two rows, each with
     * amount 40. The transaction's account and that account's currency must not be null.
     */
    private static void insertCategoriesTurnover(SQLiteDatabase db, Transaction transaction) {
        Category category = transaction.getCategory();
        ContentValues valuesReg = new ContentValues();
        valuesReg.put("transaction_id", transaction.getId());
        valuesReg.put("period", transaction.getDate().getTime());
        // The currency recorded is the account's, which is why the amount below switches to
        // amount_to when the transaction was entered in a different currency.
        valuesReg.put("currency_id", transaction.getAccount().getCurrency().getId());
        valuesReg.put("category_id", transaction.getCategory().getId());

        // Without a separate currency the entered amount is already in account currency; with one,
        // amount_to holds the account-currency value.
        if (transaction.getCurrency() == null)
            valuesReg.put("amount", transaction.getAmount());
        else
            valuesReg.put("amount", transaction.getAmountTo());
        db.insert("reg_CategoriesTurnover", null, valuesReg);

        // the turnover is also written for every parent category
        category = category.getParent();
        // Stops at the root category, whose getParent returns null.
        while (category != null) {
            valuesReg.put("category_id", category.getId());
            db.insert("reg_CategoriesTurnover", null, valuesReg);
            category = category.getParent();
        }
    }

    /**
     * Inserts the doc_transaction row, then builds its register rows and refreshes the affected
     * balances. It deliberately removes keys from the caller's values: after _id, amount,
     * amount_to, date_transaction, description and currency_id are gone, the instance method
     * insertTransaction also drops plan, auto and textSMS and writes what is left (type, account,
     * target account, category) to doc_last_transaction. Runs on the caller's connection and
     * inside the caller's transaction.
     */
    public static void insertTransaction(SQLiteDatabase db, Transaction transaction, ContentValues values) {

        db.insert("doc_transaction", null, values);
        values.remove("_id");
        values.remove("amount");
        values.remove("amount_to");
        values.remove("date_transaction");
        values.remove("description");
        // Register rows must be in place before insertTransactionRecords, because the balance
        // refresh there sums reg_Transactions.
        fillRecordsByTransaction(db, transaction);
        insertTransactionRecords(db, transaction);
        values.remove("currency_id");
    }

    /**
     * Rebuilds a changed transaction: old register and turnover rows go first, the doc row is
     * updated, and new rows are written from the current state. Balances are then refreshed for
     * the current and previous accounts, so moving a transaction from one account to another
     * corrects both.
     */
    public static void updateTransaction(SQLiteDatabase db, Transaction transaction, ContentValues values) {

        // deleteRecordsByTransaction already clears reg_CategoriesTurnover as well; the following
        // call repeats that delete for the same transaction id.
        deleteRecordsByTransaction(db, transaction);
        deleteCategoriesTurnoverByTransaction(db, transaction);
        db.update("doc_transaction", values, "_id= ? ", new String[]{transaction.getId()});

        fillRecordsByTransaction(db, transaction);
        insertTransactionRecords(db, transaction);
    }

    /**
     * Turnover rows exist only for actual (non-planned) incomes and expenses, so planned items and
     * transfers never appear in category reports; balances are refreshed for every type.
     */
    private static void insertTransactionRecords(SQLiteDatabase db, Transaction transaction) {
        if (!transaction.isPlan() && (transaction.getTransactionType() == TransactionType.EXPENSE
                || transaction.getTransactionType() == TransactionType.INCOME)) {
            insertCategoriesTurnover(db, transaction);
        }
        updateBalanceByTransaction(db, transaction);
    }

    /**
     * Adds the transaction id to reg_planTransaction; only the id column is written.
     */
    private static void insertPlan(SQLiteDatabase db, Transaction transaction) {
        ContentValues valuesPlan = new ContentValues();
        valuesPlan.put("transaction_id", transaction.getId());
        db.insert("reg_planTransaction", null, valuesPlan);
    }

    /**
     * Recomputes and stores the cached balance for up to four accounts: the current account, the
     * current target account, and the previous account and target account remembered by the
     * Transaction. Each Account object is modified in place through setBalance before being
     * written back with fillAccount. The transaction's account must not be null.
     */
    private static void updateBalanceByTransaction(SQLiteDatabase db, Transaction transaction) {
        Account account;

        account = transaction.getAccount();
        // getAccountBalance sums register rows, so this has to run after the register rows were
        // inserted or deleted.
        account.setBalance(getAccountBalance(account));
        db.update("ref_Accounts", fillAccount(account), "_id= ? ", new String[]{account.getId()});

        if (transaction.getAccountTo() != null) {
            account = transaction.getAccountTo();
            account.setBalance(getAccountBalance(account));
            db.update("ref_Accounts", fillAccount(account), "_id= ? ", new String[]{account.getId()});
        }
        // Previous accounts cover edits and deletions: an account that no longer holds the
        // transaction needs its balance recalculated without it.
        if (transaction.getPrevAccount() != null) {
            account = transaction.getPrevAccount();
            account.setBalance(getAccountBalance(account));
            db.update("ref_Accounts", fillAccount(account), "_id= ? ", new String[]{account.getId()});
        }
        if (transaction.getPrevAccountTo() != null) {
            account = transaction.getPrevAccountTo();
            account.setBalance(getAccountBalance(account));
            db.update("ref_Accounts", fillAccount(account), "_id= ? ", new String[]{account.getId()});
        }
    }

    /**
     * Builds one reg_Transactions row. Sign convention: money leaving an account is negative,
     * money arriving is positive, so a plain SUM(amount) gives the balance. Example transfer of
     * 100 from A with amount_to 95 into B: the EXPENSE row is account A, -100; the RECEIPT row is
     * account B, +95. An expense of 30 entered in another currency with amount_to 27 is stored as
     * -27, the account-currency value.
     */
    private static ContentValues fillRegOperationsRecord(Transaction transaction, RecordsType typeRecord) {
        ContentValues values = new ContentValues();
        values.put("transaction_id", transaction.getId());
        values.put("period", transaction.getDate().getTime());
        // account_id is set here for every row and overwritten below for the receipt side of a
        // transfer.
        values.put("account_id", transaction.getAccount().getId());
        values.put("type_id", typeRecord.getId());
        if (transaction.isPlan()) {
            values.put("plan", 1);
        } else {
            values.put("plan", 0);
        }
        values.put("transaction_type_id", transaction.getTransactionType().getId());
        double amount = transaction.getAmount();
        double amountTo = transaction.getAmountTo();
        if (transaction.getTransactionType() == TransactionType.MONEY_TRANSFER) {
            // The EXPENSE side of a transfer debits the source account with the entered amount.
            if (typeRecord == RecordsType.EXPENSE) {
                values.put("account_id", transaction.getAccount().getId());
                amount = amount * -1;
                values.put("amount", amount);
            } else {
                // The RECEIPT side credits the target account with amount_to, which may differ
                // from amount when the accounts use different currencies.
                values.put("account_id", transaction.getAccountTo().getId());
                values.put("amount", amountTo);
            }
        } else {
            // Income, balance adjustment and opening balance all use RECEIPT; adjustments have no
            // category, hence the null check.
            if (typeRecord == RecordsType.RECEIPT) {
                if (transaction.getCategory() != null)
                    values.put("category_id", transaction.getCategory().getId());
                values.put("amount", amount);
            } else {
                // Only the EXPENSE branch reaches here, where a category is required.
                values.put("category_id", transaction.getCategory().getId());
                if (transaction.getTransactionType() == TransactionType.EXPENSE && transaction.getCurrency() != null) {
                    amountTo = amountTo * -1;
                    values.put("amount", amountTo);
                } else {
                    amount = amount * -1;
                    values.put("amount", amount);
                }
            }
        }
        return values;
    }

    /**
     * Returns an account's balance as of now. A group sums its children recursively, converting
     * each child into the group's currency (or the main currency when the group has none) at
     * today's rate. A plain account adds non-planned reg_Transactions and reg_Records_debt rows
     * dated up to now; a debt account instead sums -amount_to of debt records aimed at it.
     * Example: rows +1000 and -250, a planned -500 and a future-dated row (both skipped) and a
     * debt record of +300 give 1050. A null account yields 0.
     */
    public static double getAccountBalance(Account account) {
        double value = 0;

        if (account != null) {
            if (account.isGroup()) {
                // Child accounts are fetched through AppManager, and each child balance is
                // computed by recursion rather than read from the cached value column.
                AccountCursor accountCursor = AppManager.get().getAccounts(account.getId(), false, false,
                        false,  false, null);
                if (accountCursor != null) {
                    Currency mainCurrency;
                    if (account.getCurrency() == null)
                          mainCurrency = AppManager.getMainCurrency();
                    else
                          mainCurrency = account.getCurrency();


                    if (accountCursor.moveToFirst()) {
                        do {
                            Account itemChild = accountCursor.getAccount();
                            // A nested group without its own currency is treated as being in the
                            // main currency so the id comparison below has something to compare.
                            if (itemChild.isGroup() && itemChild.getCurrency()==null)
                                itemChild.setCurrency(AppManager.getMainCurrency());
                            // Children already in the target currency are added as is; others are
                            // converted with the current date's rate.
                            if (itemChild.getCurrency().getId().equals(mainCurrency.getId())) {
                                value += getAccountBalance(itemChild);
                            } else {
                                value += CurrencyUtils.recalculationFromCurrencyToCurrency(Calendar.getInstance().getTime(),
                                        itemChild.getCurrency().getId(), mainCurrency.getId(), getAccountBalance(itemChild));
                            }
                        } while (accountCursor.moveToNext());
                    }
                    accountCursor.close();
                }
            } else {
                String accountId = account.getId();
                // Accounts created for a debt carry a debt_id; all others take this branch.
                if (account.getDebtId() == null) {
                    SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
                    // plan = 0 keeps scheduled transactions out, and period <= now keeps
                    // future-dated entries out; SUM without GROUP BY always returns one row.
                    Cursor cursor = db.rawQuery("select SUM(amount) as value from reg_Transactions where plan = 0 and account_id = ? and period <= ?", new String[]{accountId, String.valueOf(Calendar.getInstance().getTimeInMillis())});
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast())
                        value = cursor.getDouble(cursor.getColumnIndex("value"));
                    cursor.close();

                    // Debt records paid from or into this account are added on top of ordinary
                    // transactions.
                    cursor = db.rawQuery("select SUM(amount) as value from reg_Records_debt where account_id = ? and period <= ?", new String[]{accountId, String.valueOf(Calendar.getInstance().getTimeInMillis())});
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast())
                        value += cursor.getDouble(cursor.getColumnIndex("value"));
                    cursor.close();
                }
                // A debt account is measured only by debt records that point at it through
                // account_to_id, negated; for example two records with amount_to -200 and 50 give
                // 150.
                if (account.getDebtId() != null) {
                    SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
                    Cursor cursor = db.rawQuery("select SUM(-amount_to) as value from reg_Records_debt where account_to_id = ? and period <= ?", new String[]{accountId, String.valueOf(Calendar.getInstance().getTimeInMillis())});
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast())
                        value = cursor.getDouble(cursor.getColumnIndex("value"));
                    cursor.close();
                }
            }
        }
        return value;
    }

    /**
     * Chooses which register rows a transaction produces: two for a transfer (EXPENSE then
     * RECEIPT), one EXPENSE row for an expense, one RECEIPT row for income, balance adjustment or
     * opening balance. Any other type writes nothing.
     */
    private static void fillRecordsByTransaction(SQLiteDatabase db, Transaction transaction) {
        switch (transaction.getTransactionType()) {
            case MONEY_TRANSFER:
                db.insert("reg_Transactions", null, fillRegOperationsRecord(transaction, RecordsType.EXPENSE));
                db.insert("reg_Transactions", null, fillRegOperationsRecord(transaction, RecordsType.RECEIPT));
                break;
            case INCOME:
                db.insert("reg_Transactions", null, fillRegOperationsRecord(transaction, RecordsType.RECEIPT));
                break;
            case EXPENSE:
                db.insert("reg_Transactions", null, fillRegOperationsRecord(transaction, RecordsType.EXPENSE));
                break;
            case BALANCE_ADJUSTMENT:
                db.insert("reg_Transactions", null, fillRegOperationsRecord(transaction, RecordsType.RECEIPT));
                break;
            case OPENING_BALANCE:
                db.insert("reg_Transactions", null, fillRegOperationsRecord(transaction, RecordsType.RECEIPT));
                break;
        }
    }

    /**
     * First-run setup: copies the asset database, opens it and, when newVersion is set and
     * ref_Categories is empty, seeds default categories. If seeding throws, the connection is
     * closed, the asset is copied again over the file and seeding runs a second time without
     * checking for existing rows or catching errors.
     */
    public void createDB(boolean newVersion) {
        copyDataBase();
        db = getReadableDatabase();
        if (newVersion)
            try {
                if (categoryEmpty()) {
                    fillCategories();
                }
            } catch (Exception e) {
                e.printStackTrace();
                db.close();
                copyDataBase();
                db = getReadableDatabase();
                fillCategories();
            }
    }

    /**
     * Removes both kinds of register rows of a transaction; balances are not touched here, so
     * callers refresh them afterwards.
     */
    private static void deleteRecordsByTransaction(SQLiteDatabase db, Transaction transaction) {
        db.delete("reg_Transactions", "transaction_id = ? ", new String[]{transaction.getId()});
        db.delete("reg_CategoriesTurnover", "transaction_id = ? ", new String[]{transaction.getId()});
    }

    /**
     * Removes only category turnover, used when turnover is rebuilt while the reg_Transactions
     * rows stay valid.
     */
    private static void deleteCategoriesTurnoverByTransaction(SQLiteDatabase db, Transaction transaction) {
        db.delete("reg_CategoriesTurnover", "transaction_id = ? ", new String[]{transaction.getId()});
    }

    /**
     * Maps an Account to ref_Accounts columns. Missing parent_id and debt_id are stored as "",
     * which is what the root and non-debt filters in the queries compare against. Groups store
     * value 0 so that sums over ref_Accounts.value (getBalance, getAllCurrenciesBalance) count
     * each leaf's money once; leaves store their cached balance.
     */
    private static ContentValues fillAccount(Account account) {
        ContentValues values = new ContentValues();

        values.put("_id", account.getId());
        values.put("name", account.getName());
        if (account.getParentId() != null)
            values.put("parent_id", account.getParentId());
        else
            values.put("parent_id", "");
        // "" rather than null marks an ordinary account; queries test both null and '' for this.
        values.put("debt_id", account.getDebtId() != null ? account.getDebtId() : "");
        if (account.getImage() != null)
            values.put("image", account.getImage());
        // currency_id is omitted when the account has none, so an update leaves the stored
        // currency as it was.
        if (account.getCurrency() != null)
            values.put("currency_id", account.getCurrency().getId());
        if (account.isDeleted())
            values.put("deleted", 1);
        else
            values.put("deleted", 0);
        if (account.isGroup()) {
            values.put("is_group", 1);
            values.put("value", 0);
        }
        else {
            values.put("is_group", 0);
            // The balance is written through String.valueOf, unlike the numeric puts used
            // elsewhere.
            values.put("value", String.valueOf(account.getBalance()));
        }
        if (account.isHideInBalance())
            values.put("hide_in_balance", 1);
        else
            values.put("hide_in_balance", 0);
        if (account.isHideFromMainScreen())
            values.put("hide_from_main_screen", 1);
        else
            values.put("hide_from_main_screen", 0);
        values.put("description", account.getDescription());
        return values;
    }

    /**
     * Prepares the databases directory and file path, then either creates the database from assets
     * or opens the existing file. newVersion is forwarded to createDB and controls whether default
     * categories are seeded.
     */
    public DbHelper(Context context, boolean newVersion) {
        super(context, DBNAME, null, VERSION);
        String s = context.getApplicationInfo().dataDir + "/databases/";
        File dir = new File(s);
        // The directory must exist before copyDataBase can create the file inside it.
        dir.mkdirs();
        dbPath = s + DBNAME;
        mContext = context;
        // Only a missing file triggers the asset copy; an existing file is opened, and
        // SQLiteOpenHelper runs onUpgrade during that open if its stored version is below VERSION.
        if (!checkDataBaseExists()) {
            createDB(newVersion);
        } else {
            db = getReadableDatabase();
        }
    }

    private boolean checkDataBaseExists() {
        File dbFile = new File(dbPath);
        return dbFile.exists();
    }

    /**
     * Streams the asset named DBNAME to dbPath in 1024-byte chunks, overwriting any file already
     * there. Failures are only printed, so the caller continues and opens whatever file ends up at
     * dbPath.
     */
    private void copyDataBase() {
        OutputStream myOutput = null;
        InputStream myInput = null;
        try {
            myInput = mContext.getAssets().open(DBNAME);
            myOutput = new FileOutputStream(dbPath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Output is flushed and closed before input so the copied file is complete on disk
            // before the database is opened.
            try {
                if (myOutput != null) {
                    myOutput.flush();
                    myOutput.close();
                }
                if (myInput != null)
                    myInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for at most one _id from ref_Categories; no row means the table is empty and defaults
     * should be seeded.
     */
    private boolean categoryEmpty() {
        boolean value;
        Cursor cursor = db.query("ref_Categories",
                new String[]{"_id"},
                null,
                null, null, null, null, "1");
        value = cursor.getCount() == 0;
        cursor.close();
        return value;
    }

    /**
     * Seeds the default category tree: income categories first, then expense groups each followed
     * by their children, plus several top-level expense categories. Names come from string arrays
     * and strings, images are stored as drawable resource entry names. A group is always inserted
     * before its children, and each child takes the group's id as parent.
     */
    private void fillCategories() {
        Calendar calendar = Calendar.getInstance();
        String[] childrenIncome;
        String categoryName;
        Category parentCategory;
        Category defaultCategory;
        long time = calendar.getTimeInMillis();

        // The same array variable is reused for every group's child names; each array must contain
        // at least as many entries as indexes read below, otherwise the exception rolls the
        // transaction back.
        childrenIncome = mContext.getResources().getStringArray(R.array.childs_income);

        //income
        categoryName = childrenIncome[0];
        // This first income category is inserted outside the transaction below through
        // insertCategory(Category), so it stays even if the later batch rolls back.
        defaultCategory = new Category(true);
        defaultCategory.setName(categoryName);
        defaultCategory.setTransactionType(TransactionType.INCOME);
        defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_salary));
        insertCategory(defaultCategory);

        // The local db shadows the field; everything from here to the end is written in one
        // transaction, so either all remaining defaults are stored or none are.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.INCOME);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_bonus));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.INCOME);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_gift));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.INCOME);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_business_income));
            insertCategory(db, defaultCategory);

            //expenses
            //car

            parentCategory = new Category(true);
            // Marking the parent as a group lets the group-only and leaf-only filters in
            // queryCategoriesByParent tell it apart from its children.
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_car));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_car));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_car);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            // Links the child to the group inserted just before; the parent id must be read after
            // the group object is created.
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_car_repair));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_oil_delivery));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_fines));
            insertCategory(db, defaultCategory);

            //shop
            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_shop));
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_shop));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_household_food);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_food));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_household));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_clothing));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_electronics));
            insertCategory(db, defaultCategory);

            //children

            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_children));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_children));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_children);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_school));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_dance));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_music));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_swimming_pool));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[4];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_sport));
            insertCategory(db, defaultCategory);

            //house
            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_home));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_house));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_house);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_house_rent));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_maintenance_and_repair));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_mortgage));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_furniture));
            insertCategory(db, defaultCategory);

            // Inserted without setParent, so this category sits at the top level between the
            // groups.
            defaultCategory = new Category(true);
            defaultCategory.setName(mContext.getResources().getString(R.string.public_transport));
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_ground_transportation));
            insertCategory(db, defaultCategory);

            //utilities
            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_utilities));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_waterewer));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_utilities);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_alarm));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_cable_tv));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_cell_phone));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_electrical));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[4];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_internet));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[5];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_natural_gas));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[6];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_telephone));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[7];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_trash));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[8];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_waterewer));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[9];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_gas));
            insertCategory(db, defaultCategory);

            //taxes
            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_taxes));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_taxes));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_taxes);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_property_taxes));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_transport_taxes));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_taxes));
            insertCategory(db, defaultCategory);

            //eating out
            defaultCategory = new Category(true);
            defaultCategory.setName(mContext.getResources().getString(R.string.category_eating_out));
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_eating_out));
            insertCategory(db, defaultCategory);

            //traveling
            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_traveling));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_traveling));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_traveling);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_air_transportation));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_ground_transportation));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_common_expans));
            insertCategory(db, defaultCategory);

            //entertainment
            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_entertainment));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_entertainment));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_entertainment);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_games));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_movies));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_theaters));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_fishing));
            insertCategory(db, defaultCategory);

            //family
            childrenIncome = mContext.getResources().getStringArray(R.array.childs_family);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_fitness));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_medical));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_pet_care));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_education));
            insertCategory(db, defaultCategory);

            //insurance
            parentCategory = new Category(true);
            parentCategory.setGroup(true);
            parentCategory.setName(mContext.getResources().getString(R.string.category_insurance));
            parentCategory.setTransactionType(TransactionType.EXPENSE);
            parentCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_insurance));
            insertCategory(db, parentCategory);

            childrenIncome = mContext.getResources().getStringArray(R.array.childs_insurance);
            categoryName = childrenIncome[0];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_car_insurance));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[1];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_house_insurance));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[2];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_medical_insurance));
            insertCategory(db, defaultCategory);

            categoryName = childrenIncome[3];
            defaultCategory = new Category(true);
            defaultCategory.setName(categoryName);
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setParent(parentCategory.getId());
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_insurance));
            insertCategory(db, defaultCategory);

            //charity
            defaultCategory = new Category(true);
            defaultCategory.setName(mContext.getResources().getString(R.string.category_charity));
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_nun));
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            insertCategory(db, defaultCategory);

            //give a gift
            defaultCategory = new Category(true);
            defaultCategory.setName(mContext.getResources().getString(R.string.category_gift));
            defaultCategory.setTransactionType(TransactionType.EXPENSE);
            defaultCategory.setImage(mContext.getResources().getResourceEntryName(R.drawable.cat_gifts));
            insertCategory(db, defaultCategory);

            // Reached only when every insert succeeded; any exception skips it, and endTransaction
            // then discards the batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Migrates a database one step at a time. Each block runs when the stored version is below its
     * step and below the target, then raises oldVersion so the next block sees the progress.
     * Example: a database at version 9 runs the blocks for 10 through 25 and then the final block;
     * versions with no block of their own (16, 26, 27) are absorbed by the next step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            if (oldVersion < newVersion) {
                // IF NOT EXISTS keeps this statement harmless when the step for version 6 repeats
                // it on a database that already has the table.
                db.execSQL("CREATE TABLE IF NOT EXISTS [reg_planTransaction] (\n" +
                        "  [transaction_id] CHAR(36));");
                oldVersion = 4;
            }
        }
        if (oldVersion < 5) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [ref_Accounts] ADD COLUMN hide_in_balance INTEGER(1) DEFAULT 0;");
                oldVersion = 5;
            }
        }
        if (oldVersion < 6) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE IF NOT EXISTS [reg_planTransaction] (\n" +
                        "  [transaction_id] CHAR(36));");
                oldVersion = 6;
            }
        }
        if (oldVersion < 7) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [reg_CurrenciesRate] ADD COLUMN manual INTEGER(1) DEFAULT 0;");
                oldVersion = 7;
            }
        }
        if (oldVersion < 8) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [ref_Accounts] ADD COLUMN hide_from_main_screen INTEGER(1) DEFAULT 0;");
                oldVersion = 8;
            }
        }
        if (oldVersion < 9) {
            if (oldVersion < newVersion) {
                // name is the primary key with ON CONFLICT REPLACE, so inserting a backup row with
                // an existing name replaces the old row; addBackUp relies on that.
                db.execSQL("CREATE TABLE [reg_FilesBackup] (\n" +
                        "  [_id] CHAR(32), \n" +
                        "  [name] NVARCHAR(200) NOT NULL ON CONFLICT REPLACE, \n" +
                        "  [deleted] INTEGER DEFAULT 0, \n" +
                        "  CONSTRAINT [sqlite_autoindex_reg_FilesBackup_1] PRIMARY KEY ([name]) ON CONFLICT REPLACE);");
                oldVersion = 9;
            }
        }
        if (oldVersion < 10) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE [reg_Limits] (\n" +
                        "  [_id] CHAR(36), \n" +
                        "  [begin_period] BIGINT, \n" +
                        "  [end_period] BIGINT, \n" +
                        "  [value] DOUBLE, \n" +
                        "  [currency_id] CHAR(36), \n" +
                        "  CONSTRAINT [] PRIMARY KEY ([_id]));");

                // Debts are tied to an agent and a currency, and both are required by NOT NULL
                // constraints that roll back the statement on violation.
                db.execSQL("CREATE TABLE [doc_Debt] (\n" +
                        "  [_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [agent_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [type_id] INT(1), \n" +
                        "  [date_loan] BIGINT, \n" +
                        "  [end_date] BIGINT, \n" +
                        "  [date_close] BIGINT, \n" +
                        "  [currency_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [amount] DOUBLE, \n" +
                        "  [description] VARCHAR(500), \n" +
                        "  CONSTRAINT [sqlite_autoindex_doc_Debt_1] PRIMARY KEY ([_id]));");

                db.execSQL("CREATE TABLE [ref_Agent] (\n" +
                        "  [_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [name] VARCHAR(150), \n" +
                        "  CONSTRAINT [] PRIMARY KEY ([_id]));");
                db.execSQL("CREATE INDEX [name_index] ON [ref_Agent] ([name]);");


                // Each debt payment or loan movement is one row here; getAccountBalance and
                // getBalance(long, long) sum its amount and amount_to columns.
                db.execSQL("CREATE TABLE [reg_Records_debt] (\n" +
                        "  [_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [period] BIGINT, \n" +
                        "  [type_id] INT(1), \n" +
                        "  [debt_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [account_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [amount] DOUBLE, \n" +
                        "  [description] VARCHAR(500), \n" +
                        "  CONSTRAINT [sqlite_autoindex_reg_Records_debt_1] PRIMARY KEY ([_id]));");
                db.execSQL("CREATE INDEX [debt_index] ON [reg_Records_debt] ([debt_id], [period] DESC);");

                oldVersion = 10;
            }
        }
        if (oldVersion < 11) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [reg_Limits] ADD COLUMN fact DOUBLE DEFAULT 0;");
                db.execSQL("ALTER TABLE [reg_Limits] ADD COLUMN account_id CHAR(36);");
                db.execSQL("CREATE INDEX [account_id_index] ON [reg_Limits] ([account_id], [begin_period], [end_period]);");
                oldVersion = 11;
            }
        }
        if (oldVersion < 12) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [ref_Accounts] ADD COLUMN debt_id CHAR(36);");
                oldVersion = 12;
            }
        }
        if (oldVersion < 13) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE [doc_Budget] (\n" +
                        "[_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "[begin_period] BIGINT, \n" +
                        "[end_period] BIGINT, \n" +
                        "[category_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "[currency_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "[amount] DOUBLE, \n" +
                        "[count_period] INT, \n" +
                        "[type_of_period] INT, \n" +
                        "CONSTRAINT [sqlite_autoindex_doc_Budget_1] PRIMARY KEY ([_id]));");

                // At most one plan row per category and budget, enforced by the composite primary
                // key; insertBudget writes exactly one such row per budget.
                db.execSQL("CREATE TABLE [reg_CategoriesPlanTurnover] (\n" +
                        "  [begin_period] BIGINT, \n" +
                        "  [end_period] BIGINT, \n" +
                        "  [budget_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK CONSTRAINT [fk_budget] REFERENCES [doc_Budget]([_id]) ON DELETE RESTRICT ON UPDATE CASCADE, \n" +
                        "  [currency_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [category_id] CHAR(36), \n" +
                        "  [amount] DOUBLE DEFAULT 0, \n" +
                        "  CONSTRAINT [] PRIMARY KEY ([category_id], [budget_id]));");
                db.execSQL("CREATE INDEX [category_index] ON [reg_CategoriesPlanTurnover] ([begin_period], [end_period], [category_id]);");

                oldVersion = 13;
            }
        }
        if (oldVersion < 14) {
            if (oldVersion < newVersion) {
                // account_to_id and amount_to let a debt record also move the debt's own account,
                // in that account's currency.
                db.execSQL("ALTER TABLE [reg_Records_debt] ADD COLUMN account_to_id CHAR(36);");
                db.execSQL("ALTER TABLE [reg_Records_debt] ADD COLUMN amount_to DOUBLE DEFAULT 0;");
                oldVersion = 14;
            }
        }
        if (oldVersion < 15) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [doc_transaction] ADD COLUMN currency_id CHAR(36);");
                // Queue of objects waiting for sync; transactions_type is 0 for a removal
                // (removeObjectFB) and 1 or 2 for a change (addObjectFB).
                db.execSQL("CREATE TABLE [ObjectsFB] (\n" +
                        "  [period] BIGINT, \n" +
                        "  [transactions_type] INT(1) DEFAULT 0, \n" +
                        "  [type_object] INT DEFAULT 0, \n" +
                        "  [_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK);");
                oldVersion = 15;
            }
        }
        if (oldVersion < 17) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE [doc_Goal] (\n" +
                        "  [_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [name] VARCHAR(150) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [finish_date] BIGINT, \n" +
                        "  [currency_id] CHAR(36), \n" +
                        "  [amount] DOUBLE, \n" +
                        "  [image] NVARCHAR(50), \n" +
                        "  [accounts] NVARCHAR, \n" +
                        "  [description] VARCHAR(500), \n" +
                        "  CONSTRAINT [] PRIMARY KEY ([_id]) ON CONFLICT ROLLBACK);");
                oldVersion = 17;
            }
        }
        if (oldVersion < 18) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE [doc_template] (\n" +
                        "  [_id] CHAR(36) NOT NULL ON CONFLICT ROLLBACK, \n" +
                        "  [name] VARCHAR(255), \n" +
                        "  [category_id] CHAR(36) CONSTRAINT [fk_category] REFERENCES [ref_Categories]([_id]) ON DELETE RESTRICT ON UPDATE CASCADE, \n" +
                        "  [account_id] CHAR(36) CONSTRAINT [fk_account] REFERENCES [ref_Accounts]([_id]) ON DELETE RESTRICT ON UPDATE CASCADE, \n" +
                        "  [account_to_id] CHAR(36) CONSTRAINT [fk_account_to] REFERENCES [ref_Accounts]([_id]) ON DELETE RESTRICT ON UPDATE CASCADE, \n" +
                        "  [description] VARCHAR(1000), \n" +
                        "  [transaction_type_id] INT DEFAULT 1, \n" +
                        "  [amount] DOUBLE, \n" +
                        "  [amount_to] DOUBLE, currency_id CHAR(36), \n" +
                        "  CONSTRAINT [sqlite_autoindex_doc_template_1] PRIMARY KEY ([_id]) ON CONFLICT ROLLBACK);");
                oldVersion = 18;
            }
        }
        if (oldVersion < 19) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE [syncObjects] ([_id] CHAR(36) NOT NULL ON CONFLICT REPLACE);");
                // Planned and automatic flags on documents and on reg_Transactions; existing rows
                // default to 0, i.e. actual and manual.
                db.execSQL("ALTER TABLE [doc_transaction] ADD COLUMN plan INTEGER(1) DEFAULT 0;");
                db.execSQL("ALTER TABLE [doc_transaction] ADD COLUMN auto INTEGER(1) DEFAULT 0;");
                db.execSQL("ALTER TABLE [reg_Transactions] ADD COLUMN plan INTEGER(1) DEFAULT 0;");
                oldVersion = 19;
            }
        }
        if (oldVersion < 20) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE [sms_template](\n" +
                        "    [card] CHAR NOT NULL, \n" +
                        "    [type] CHAR NOT NULL, \n" +
                        "    [template] CHAR NOT NULL, \n" +
                        "    [transaction_type_id] INT(1), \n" +
                        "    [account_id] CHAR NOT NULL,\n" +
                        "    [bank] CHAR NOT NULL);\n" +
                        "CREATE UNIQUE INDEX [card_type]\n" +
                        "ON [sms_template](\n" +
                        "    [card], \n" +
                        "    [type]);\n");
                db.execSQL("CREATE TABLE [sms_Categories]([text] CHAR PRIMARY KEY NOT NULL UNIQUE, [category_id] CHAR(36) NOT NULL);");
                oldVersion = 20;
            }
        }
        if (oldVersion < 21) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [doc_transaction] ADD COLUMN textSMS NVARCHAR;");
                oldVersion = 21;
            }
        }
        if (oldVersion < 22) {
            if (oldVersion < newVersion) {
                db.execSQL("CREATE TABLE [sms_Success]([text] CHAR PRIMARY KEY NOT NULL UNIQUE, [successKey] CHAR(36) NOT NULL);");
                oldVersion = 22;
            }
        }
        if (oldVersion < 23) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [sms_template] ADD COLUMN category_id CHAR(36);");
                oldVersion = 23;
            }
        }
        if (oldVersion < 24) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [sms_template] ADD COLUMN account_to_id CHAR(36);");
                oldVersion = 24;
            }
        }
        if (oldVersion < 25) {
            if (oldVersion < newVersion) {
                db.execSQL("ALTER TABLE [ref_Currency] ADD COLUMN symbol_right INTEGER(1) DEFAULT 0;");
                oldVersion = 25;
            }
        }
        // Final step: syncObjects is dropped and recreated with _id as a primary key that replaces
        // on conflict and with a period column. oldVersion is not raised here because no later
        // step follows.
        if (oldVersion < 28) {
            if (oldVersion < newVersion) {
                db.execSQL("DROP TABLE IF EXISTS [syncObjects]");
                db.execSQL("CREATE TABLE [syncObjects] ([_id] CHAR(36) PRIMARY KEY NOT NULL UNIQUE ON CONFLICT REPLACE);");
                db.execSQL("ALTER TABLE [syncObjects] ADD COLUMN period BIGINT;");
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA automatic_index = off;");
        }
    }

    /**
     * Rebuilds category turnover for every doc_transaction whose transaction_type_id equals id.
     * Unlike insertTransactionRecords it checks neither the plan flag nor the type before
     * inserting turnover. Reads go through the field db while deletes and inserts use the writable
     * connection inside one transaction; any exception, such as a transaction without category, is
     * printed and the whole rebuild rolls back.
     */
    public void updateAllTransactions(String id) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {

            String sql = "SELECT \n" +
                    "  *\n" +
                    "FROM\n" +
                    "  doc_transaction doc \n" +
                    "WHERE doc.transaction_type_id = ?";

            Cursor transactionCursor = db.rawQuery(sql, new String[]{id});
            TransactionCursor cursor = new TransactionCursor(transactionCursor);
            cursor.moveToFirst();

            if (cursor.moveToFirst()) {
                do {
                    Transaction transaction = cursor.getTransaction();
                    // Old rows are deleted before new ones are inserted so that a transaction
                    // never ends up with two sets of turnover rows.
                    deleteCategoriesTurnoverByTransaction(mSQLlite, transaction);
                    insertCategoriesTurnover(mSQLlite, transaction);
                } while (cursor.moveToNext());
            }
            mSQLlite.setTransactionSuccessful();
            cursor.close();
            transactionCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Copies the database file into an external backup directory, zips the copy to a .bk file next
     * to it, deletes the uncompressed .bak and returns the file name without extension. Returns
     * null when external storage is not mounted or any step throws. The name is backupName plus
     * the locale's date-time text, with ":" turned into "_" and "/" into ".", so a time such as
     * 10:05 becomes 10_05 and the name stays valid as a file name.
     */
    public String backupDatabase(String backupName) {
        try {
            if (isSDCardWritable()) {


                DateFormat df = DateFormat.getDateTimeInstance();

                String inFileName = mContext.getApplicationInfo().dataDir + "/databases/" + DBNAME;
                File dbFile = new File(inFileName);
                FileInputStream fis = new FileInputStream(dbFile);

                String outDirectory;
                // On Android Q and later the app-specific external directory is used; older
                // versions write under the shared external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    outDirectory = mContext.getExternalFilesDir(null) + "/Home-finance.org";
                } else {
                    outDirectory = Environment.getExternalStorageDirectory() + "/Home-finance.org";
                }

                File outDir = new File(outDirectory);
                // mkdirs is harmless when the directory already exists.
                outDir.mkdirs();

                String outFileName = backupName + " " + df.format(new Date()).replace(":", "_").replace("/", ".");

                String outPath = outDirectory + "/" + outFileName + ".bak";
                // Open the backup file as the output stream
                OutputStream output = null;
                try {
                    output = new FileOutputStream(outPath);
                    // Transfer bytes from the input file to the output file
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                    // The finally block closes both streams even if the copy fails, and the
                    // exception still reaches the outer catch, which turns it into a null result.
                    output.flush();
                } finally {
                    // Close the streams
                    if (output != null)
                        output.close();
                    fis.close();
                }
                // The zip is written from the closed .bak file; only the .bk archive remains
                // afterwards.
                File backup = new File(outPath);
                CommonUtils.zipFile(backup, outDirectory + "/" + outFileName + ".bk");
                backup.delete();
                return outFileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isSDCardWritable() {
        // Only checks that external storage is mounted; the Q-and-later branch above writes to the
        // app-specific directory under the same check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Typical single-object lookup: a null id returns null without touching the database,
     * otherwise the first row of the id query is turned into an object and the cursor is closed.
     * No match also returns null. getDebt, getRecordDebt, getLimit, getGoal, getBudget, getAgent,
     * getAccount and getAccountByDebt follow the same pattern.
     */
    public Category getCategory(String categoryId) {
        if (categoryId == null)
            return null;
        Category result = null;
        CategoryCursor categoryCursor = queryCategory(categoryId);
        categoryCursor.moveToFirst();
        if (!categoryCursor.isAfterLast()) {
            result = categoryCursor.getCategory();
        }
        categoryCursor.close();
        return result;
    }

    public Debt getDebt(String debtId) {
        if (debtId == null)
            return null;
        Debt result = null;
        DebtCursor debtCursor = queryDebt(debtId);
        debtCursor.moveToFirst();
        if (!debtCursor.isAfterLast()) {
            result = debtCursor.getDebt();
        }
        debtCursor.close();
        return result;
    }

    public RecordDebt getRecordDebt(String recordDebtId) {
        if (recordDebtId == null)
            return null;
        RecordDebt result = null;
        RecordDebtCursor recordDebtCursor = queryRecordDebt(recordDebtId);
        recordDebtCursor.moveToFirst();
        if (!recordDebtCursor.isAfterLast()) {
            result = recordDebtCursor.getRecordDebt();
        }
        recordDebtCursor.close();
        return result;
    }

    public Limit getLimit(String limitId) {
        if (limitId == null)
            return null;
        Limit result = null;
        LimitCursor limitCursor = queryLimit(limitId);
        limitCursor.moveToFirst();
        if (!limitCursor.isAfterLast()) {
            result = limitCursor.getLimit();
        }
        limitCursor.close();
        return result;
    }

    public Goal getGoal(String id) {
        if (id == null)
            return null;
        Goal result = null;
        GoalCursor dbCursor = queryGoal(id);
        dbCursor.moveToFirst();
        if (!dbCursor.isAfterLast()) {
            result = dbCursor.getGoal();
        }
        dbCursor.close();
        return result;
    }

    /**
     * Goals are looked up with the generic _id query.
     */
    private GoalCursor queryGoal(String id) {
        return new GoalCursor(queryItem("doc_Goal", id, null));
    }

    public Budget getBudget(String BudgetId) {
        if (BudgetId == null)
            return null;
        Budget result = null;
        BudgetCursor budgetCursor = queryBudget(BudgetId);
        budgetCursor.moveToFirst();
        if (!budgetCursor.isAfterLast()) {
            result = budgetCursor.getBudget();
        }
        budgetCursor.close();
        return result;
    }

    public Agent getAgent(String agentId) {
        if (agentId == null)
            return null;
        Agent result = null;
        AgentCursor agentCursor = queryAgent(agentId);
        agentCursor.moveToFirst();
        if (!agentCursor.isAfterLast()) {
            result = agentCursor.getAgent();
        }
        agentCursor.close();
        return result;
    }

    /**
     * Returns the first limit whose begin_period and end_period enclose the given moment, or null
     * if none does.
     */
    public Limit getLimit(Calendar date) {
        LimitCursor limitCursor = queryLimit(date);
        if (limitCursor == null) return null;
        limitCursor.moveToFirst();
        Limit result = null;
        if (!limitCursor.isAfterLast()) {
            result = limitCursor.getLimit();
        }
        limitCursor.close();
        return result;
    }

    public Account getAccount(String accountId) {
        if (accountId == null)
            return null;
        Account result = null;
        AccountCursor accountCursor = queryAccount(accountId);
        accountCursor.moveToFirst();
        if (!accountCursor.isAfterLast()) {
            result = accountCursor.getAccount();
        }
        accountCursor.close();
        return result;
    }

    /**
     * Debts are linked to accounts through ref_Accounts.debt_id; this returns the account that
     * carries the given debt.
     */
    public Account getAccountByDebt(String debId) {
        if (debId == null)
            return null;
        Account result = null;
        AccountCursor accountCursor = queryAccountByDebt(debId);
        accountCursor.moveToFirst();
        if (!accountCursor.isAfterLast()) {
            result = accountCursor.getAccount();
        }
        accountCursor.close();
        return result;
    }

    /**
     * Lists actual or planned transactions in an inclusive date range, restricted by the checked
     * accounts and categories in the filter maps and by optional search text. The inner join with
     * ref_Accounts plus the debt_id test drops transactions of debt accounts. Actual transactions
     * come newest first, planned ones oldest first.
     */
    public TransactionCursor queryTransactions(Calendar beginDate, Calendar endDate, String filterText, TransactionKind kind, HashMap<String, SimpleObject> arrAccounts, HashMap<String, SimpleObject> arrCategories) {

        String filterSql = "";
        // Each map contributes an "AND ... in (...)" clause, or nothing when no entry is checked.
        String strAccounts = fillFilterByIds(arrAccounts, 0);
        filterSql += strAccounts;

        String strCategories = fillFilterByIds(arrCategories, 1);
        filterSql += strCategories;

        if (filterText != null && !filterText.isEmpty()) {
            // Single quotes are doubled because the text is placed inside a quoted SQL literal;
            // for example Bob's becomes Bob''s. % and _ typed by the user still act as LIKE
            // wildcards.
            String escapedText = filterText.replace("'", "''");
            filterSql +=
                    "AND (tr.description like '%" + escapedText + "%'\n" +
                            "OR ac.name like '%" + escapedText + "%'\n" +
                            "OR ac_to.name  like '%" + escapedText + "%'\n" +
                            "OR cat.name  like '%" + escapedText + "%')\n";
        }
        String isPlan;
        String orderBy;
        if (kind == TransactionKind.TRANSACTION) {
            isPlan = "AND tr.plan = 0\n";
            orderBy = "ORDER BY date_transaction DESC\n";
        } else {
            isPlan = "AND tr.plan = 1\n";
            orderBy = "ORDER BY date_transaction\n";
        }

        String sql =   "SELECT tr.*\n" +
                "FROM [doc_transaction] tr\n" +
                "INNER JOIN ref_Accounts ac\n" +
                "ON tr.account_id = ac._id\n" +
                "LEFT JOIN ref_Accounts ac_to ON tr.account_to_id = ac_to._id\n" +
                "LEFT JOIN ref_Categories cat ON tr.category_id = cat._id\n" +
                "WHERE \n" +
                "(ac.debt_id is null or ac.debt_id = '') AND date_transaction BETWEEN ? AND ?\n" +
                isPlan +
                filterSql +
                orderBy;


        // Only the two dates are bound as arguments; the id lists and search text are already
        // inside the SQL string.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(beginDate.getTimeInMillis()),
                String.valueOf(endDate.getTimeInMillis())});

        return new TransactionCursor(cursor);
    }

    /**
     * Turns the checked entries of a filter map into an SQL IN list, each id quoted with
     * DatabaseUtils.sqlEscapeString. type picks the column: 0 source or target account, 1 category
     * of doc_transaction, 2 account and 3 category of reg_Transactions; any other value gives "".
     * Example: checked ids a1 and a2 with type 1 give AND cat._id in ('a1','a2') followed by a
     * newline. A null map or a map with nothing checked also gives "".
     */
    private String fillFilterByIds(HashMap<String, SimpleObject> arrCategories, int type) {
        String strCategories = "(";
        if (arrCategories != null) {
            boolean addComma = false;
            for (Map.Entry<String, SimpleObject> object : arrCategories.entrySet()) {
                SimpleObject item = object.getValue();
                if (item.isChecked()) {
                    if (addComma)
                        strCategories += ",";
                    // After the first id every further id is preceded by a comma; HashMap
                    // iteration order decides the order of the list, which does not affect IN.
                    addComma = true;
                    strCategories += DatabaseUtils.sqlEscapeString(item.getId());
                }
            }
        }
        // "(" alone means no id was added, so no clause is produced at all.
        if (strCategories.equals("("))
            strCategories = "";
        else {
            if (type == 0)
                strCategories = "AND (ac._id in " + strCategories + ") OR ac_to._id in " + strCategories + "))\n";
            else if (type == 1)
                strCategories = "AND cat._id in " + strCategories + ")\n";
            else if (type == 2)
                strCategories = "AND reg_tr.account_id in " + strCategories + ")\n";
            else if (type == 3)
                strCategories = "AND reg_tr.category_id in " + strCategories + ")\n";
            else
                strCategories = "";
        }
        return strCategories;
    }

    /**
     * Same listing as the previous overload but limited to one transaction type and using left
     * joins, so transactions of debt accounts and rows without a matching account are kept.
     */
    public TransactionCursor queryTransactions(int transactionType, Calendar beginDate, Calendar endDate, String filterText, TransactionKind kind, HashMap<String, SimpleObject> arrAccounts, HashMap<String, SimpleObject> arrCategories) {
        String filterSql = "";
        String strAccounts = fillFilterByIds(arrAccounts, 0);
        filterSql += strAccounts;

        String strCategories = fillFilterByIds(arrCategories, 1);
        filterSql += strCategories;

        if (filterText != null && !filterText.isEmpty()) {
            String escapedText = filterText.replace("'", "''");
            filterSql +=
                    "AND (tr.description like '%" + escapedText + "%'\n" +
                            "OR ac.name like '%" + escapedText + "%'\n" +
                            "OR ac_to.name  like '%" + escapedText + "%'\n" +
                            "OR cat.name  like '%" + escapedText + "%')\n";
        }
        String isPlan;
        String orderBy;
        if (kind == TransactionKind.TRANSACTION) {
            isPlan = "AND tr.plan = 0\n";
            orderBy = "ORDER BY date_transaction DESC\n";
        } else {
            isPlan = "AND tr.plan = 1\n";
            orderBy = "ORDER BY date_transaction\n";
        }

        String sql = "SELECT tr.*\n" +
                "FROM [doc_transaction] tr\n" +
                "LEFT JOIN ref_Accounts ac ON tr.account_id = ac._id\n" +
                "LEFT JOIN ref_Accounts ac_to ON tr.account_to_id = ac_to._id\n" +
                "LEFT JOIN ref_Categories cat ON tr.category_id = cat._id\n" +
                "WHERE \n" +
                "tr.transaction_type_id = ? AND\n" +
                "tr.date_transaction BETWEEN ? AND ?\n" +
                isPlan +
                filterSql +
                orderBy;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(transactionType), String.valueOf(beginDate.getTimeInMillis()),
                String.valueOf(endDate.getTimeInMillis())});
        return new TransactionCursor(cursor);
    }

    /**
     * Lists all documents of one type, newest first. For TransactionType.ALL the WHERE clause is
     * left out and no arguments are passed, because rawQuery needs exactly as many arguments as
     * there are placeholders.
     */
    public TransactionCursor queryTransactions(int transactionType) {
        String sql = "SELECT *\n" +
                "FROM doc_transaction\n" +
                (transactionType != TransactionType.ALL.getId() ? "WHERE \n" +
                        "transaction_type_id = ?\n" : "") +
                "ORDER BY date_transaction DESC \n";
        Cursor cursor = (transactionType != TransactionType.ALL.getId() ? db.rawQuery(sql, new String[]{String.valueOf(transactionType)}) :
                db.rawQuery(sql, null));
        return new TransactionCursor(cursor);
    }

    /**
     * Lists transactions where the account is either source or target, in an inclusive date range.
     * The joins are added only with search text, because only the text filter refers to the ac,
     * ac_to and cat aliases. The account must not be null.
     */
    public TransactionCursor queryTransactions(Calendar beginDate, Calendar endDate, Account account, String filterText, TransactionKind kind) {
        String joinSql = "";
        String filterSql;
        if (filterText != null && !filterText.isEmpty()) {
            String escapedText = filterText.replace("'", "''");
            filterSql =
                    "AND (tr.description like '%" + escapedText + "%'\n" +
                            "OR ac.name like '%" + escapedText + "%'\n" +
                            "OR ac_to.name  like '%" + escapedText + "%'\n" +
                            "OR cat.name  like '%" + escapedText + "%')\n";
            joinSql = "LEFT JOIN ref_Accounts ac ON tr.account_id = ac._id\n" +
                    "LEFT JOIN ref_Accounts ac_to ON tr.account_to_id = ac_to._id\n" +
                    "LEFT JOIN ref_Categories cat ON tr.category_id = cat._id\n";
        } else {
            filterSql = "";
        }
        String isPlan;
        String orderBy;
        if (kind == TransactionKind.TRANSACTION) {
            isPlan = "AND tr.plan = 0\n";
            orderBy = "ORDER BY date_transaction DESC\n";
        } else {
            isPlan = "AND tr.plan = 1\n";
            orderBy = "ORDER BY date_transaction\n";
        }

        String sql = "SELECT tr.*\n" +
                "FROM doc_transaction tr\n" +
                joinSql +
                "WHERE \n" +
                "(tr.account_id = ? OR tr.account_to_id = ?) AND\n" +
                "tr.date_transaction BETWEEN ? AND ?\n" +
                isPlan +
                filterSql +
                orderBy;
        String accountId = account.getId();
        Cursor cursor = db.rawQuery(sql, new String[]{accountId, accountId, String.valueOf(beginDate.getTimeInMillis()),
                String.valueOf(endDate.getTimeInMillis())});
        return new TransactionCursor(cursor);
    }

    /**
     * Lists transactions whose own category_id equals the given category; transactions in its
     * child categories are not included.
     */
    public TransactionCursor queryTransactions(Calendar beginDate, Calendar endDate, Category category, String filterText, TransactionKind kind) {
        String joinSql = "";
        String filterSql;
        if (filterText != null && !filterText.isEmpty()) {
            String escapedText = filterText.replace("'", "''");
            filterSql =
                    "AND (tr.description like '%" + escapedText + "%'\n" +
                            "OR ac.name like '%" + escapedText + "%'\n" +
                            "OR ac_to.name  like '%" + escapedText + "%'\n" +
                            "OR cat.name  like '%" + escapedText + "%')\n";
            joinSql = "LEFT JOIN ref_Accounts ac ON tr.account_id = ac._id\n" +
                    "LEFT JOIN ref_Accounts ac_to ON tr.account_to_id = ac_to._id\n" +
                    "LEFT JOIN ref_Categories cat ON tr.category_id = cat._id\n";
        } else {
            filterSql = "";
        }
        String isPlan;
        String orderBy;
        if (kind == TransactionKind.TRANSACTION) {
            isPlan = "AND tr.plan = 0\n";
            orderBy = "ORDER BY date_transaction DESC\n";
        } else {
            isPlan = "AND tr.plan = 1\n";
            orderBy = "ORDER BY date_transaction\n";
        }

        String sql = "SELECT tr.*\n" +
                "FROM doc_transaction tr\n" +
                joinSql +
                "WHERE \n" +
                "tr.category_id = ? AND\n" +
                "tr.date_transaction BETWEEN ? AND ?\n" +
                isPlan +
                filterSql +
                orderBy;
        String categoryId = category.getId();
        Cursor cursor = db.rawQuery(sql, new String[]{categoryId, String.valueOf(beginDate.getTimeInMillis()),
                String.valueOf(endDate.getTimeInMillis())});
        return new TransactionCursor(cursor);
    }

    /**
     * Looks up one document by id; the cursor is returned unpositioned and the caller closes it.
     */
    public TransactionCursor queryTransaction(String transactionId) {
        Cursor cursor = db.query("doc_transaction", null, "_id = ?",
                new String[]{transactionId}, null, null, null, "1");
        return new TransactionCursor(cursor);
    }

    /**
     * Finds at most one document whose stored textSMS equals the given text exactly.
     */
    public TransactionCursor queryTransactionBySMS(String textSMS) {
        Cursor cursor = db.query("doc_transaction", null, "textSMS = ?",
                new String[]{textSMS}, null, null, null, "1");
        return new TransactionCursor(cursor);
    }

    /**
     * Reads one category with two computed columns: count_lines, the number of its turnover rows
     * (used elsewhere to sort frequently used categories first), and has_child, 1 when some
     * category names it as parent and 0 otherwise. A failing query is printed and the wrapper
     * receives a null cursor.
     */
    private CategoryCursor queryCategory(String id) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append(
                    "select _id, deleted, name, image, description, parent_id, transaction_type_id, default_account_id, is_group" +
                            ", (SELECT count(period) FROM reg_CategoriesTurnover cat WHERE cat.category_id = main_table._id) as count_lines" +
                            ", coalesce((select 1 from ref_Categories parent_table where parent_table.parent_id=main_table._id limit 1),0)  as has_child from ref_Categories main_table where _id = ?");

            cursor = db.rawQuery(sql.toString(), new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CategoryCursor(cursor);
    }

    private LimitCursor queryLimit(String id) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append(
                    "select * from reg_Limits where _id = ?");
            cursor = db.rawQuery(sql.toString(), new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LimitCursor(cursor);
    }

    private BudgetCursor queryBudget(String BudgetId) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append(
                    "select * from doc_Budget where _id = ?");
            cursor = db.rawQuery(sql.toString(), new String[]{BudgetId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new BudgetCursor(cursor);
    }

    private DebtCursor queryDebt(String debtId) {
        return new DebtCursor(queryItem("doc_Debt", debtId, null));
    }

    private RecordDebtCursor queryRecordDebt(String recordDebtId) {
        return new RecordDebtCursor(queryItem("reg_Records_debt", recordDebtId, null));
    }

    private AgentCursor queryAgent(String agentId) {
        return new AgentCursor(queryItem("ref_Agent", agentId, null));
    }

    /**
     * Generic "select * from table where _id = ?" with an optional clause appended after it. The
     * table name and the appended clause are pasted into the SQL, so only the fixed table names
     * used in this class are passed. Returns null if the query throws.
     */
    private Cursor queryItem(String table, String id, String whereAppend) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append("select * from ");
            sql.append(table);
            sql.append(" where ");
            sql.append("_id");
            sql.append(" = ?");
            if (whereAppend != null) {
                sql.append(" ");
                sql.append(whereAppend);
            }

            cursor = db.rawQuery(sql.toString(), new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns every row of a table; orderBy is appended verbatim and so must contain the ORDER BY
     * keyword itself, as in queryLimits.
     */
    public Cursor queryItems(String table, String orderBy) {
        StringBuilder sql = new StringBuilder();


        Cursor cursor = null;
        try {
            sql.append("select * from ");
            sql.append(table);
            if (orderBy != null) {
                sql.append(" ");
                sql.append(orderBy);
            }
            cursor = db.rawQuery(sql.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Like queryItems(table, orderBy) with a WHERE clause placed before the ordering; args must
     * match the placeholders in where.
     */
    private Cursor queryItems(String table, String orderBy, String where, String[] args) {
        StringBuilder sql = new StringBuilder();


        Cursor cursor = null;
        try {
            sql.append("select * from ");
            sql.append(table);
            if (where != null) {
                sql.append(" ");
                sql.append(where);
            }
            if (orderBy != null) {
                sql.append(" ");
                sql.append(orderBy);
            }
            cursor = db.rawQuery(sql.toString(), args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
    /**
     * Both placeholders receive the same milliseconds, so a limit matches when begin_period <=
     * moment <= end_period.
     */
    private LimitCursor queryLimit(Calendar date) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append(
                    "select * from reg_Limits where begin_period<= ? and end_period>= ?");
            String dateNumber = String.valueOf(date.getTimeInMillis());
            cursor = db.rawQuery(sql.toString(), new String[]{dateNumber, dateNumber});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new LimitCursor(cursor);
    }

    /**
     * Same has_child flag as for categories, computed against ref_Accounts.
     */
    private AccountCursor queryAccount(String id) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append("select  coalesce((select 1 from ref_Accounts parent_table where parent_table.parent_id=main_table._id limit 1),0)  as  has_child, * from ref_Accounts main_table where _id = ?");
            cursor = db.rawQuery(sql.toString(), new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new AccountCursor(cursor);
    }

    private AccountCursor queryAccountByDebt(String id) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append("select  coalesce((select 1 from ref_Accounts parent_table where parent_table.parent_id=main_table._id limit 1),0)  as  has_child, * from ref_Accounts main_table where debt_id = ?");
            cursor = db.rawQuery(sql.toString(), new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new AccountCursor(cursor);
    }

    /**
     * Category select without a WHERE clause, so callers can append their own condition, as
     * clearCategoriesReferencesOnAccount does.
     */
    private String getCategoriesQuery() {
        StringBuilder sql = new StringBuilder();
        sql.append(
                "select _id, deleted, (SELECT count(period) FROM reg_CategoriesTurnover cat WHERE cat.category_id = main_table._id) as count_lines, name, image, description, parent_id, transaction_type_id, default_account_id, is_group")
                .append(", coalesce((select 1 from ref_Categories parent_table where parent_table.parent_id=main_table._id limit 1),0)  as  has_child")
                .append(" from ").append("ref_Categories").append(" main_table");
        return sql.toString();
    }

    /**
     * Lists categories in one of three modes. With isItem it returns all leaf categories
     * regardless of parent and reports has_child as 0. With isGroup it returns only groups under
     * the parent, and has_child only counts child groups. Otherwise it returns all children of the
     * parent, or roots when parent is null. Example: parent p1, addDeleted false, typeTransaction
     * 2 produce "where parent_id = ? and deleted = 0 and transaction_type_id = 2 order by
     * count_lines desc, name" with the single argument p1.
     */
    public CategoryCursor queryCategoriesByParent(String parent, boolean addDeleted, int typeTransaction, boolean isGroup, boolean isItem) {
        String hasChild = ", coalesce((select 1 from ref_Categories parent_table where parent_table.parent_id=main_table._id limit 1),0)  as  has_child";
        if (isGroup)
            hasChild = ", coalesce((select 1 from ref_Categories parent_table where parent_table.parent_id=main_table._id and parent_table.is_group = 1 limit 1),0)  as  has_child";
        else if (isItem)
            hasChild = ", 0" + "  as  has_child";
        Cursor cursor = null;
        try {

            String query = "select _id, deleted, (SELECT count(period) FROM reg_CategoriesTurnover cat WHERE cat.category_id = main_table._id) as count_lines, name, image, description, parent_id, transaction_type_id, default_account_id, is_group"
                    + hasChild + " from ref_Categories main_table";

            // isItem takes precedence over parent, which is why the argument array below is built
            // only when a parent placeholder is actually present.
            if (isItem)
                query += " where is_group = 0";
            else if (parent == null)
                query += " where (parent_id is null or parent_id = '')";
            else
                query += " where parent_id = ?";
            if (!addDeleted) {
                query += " and deleted = 0";
            }
            // 0 means any type; any other value is pasted into the SQL as an integer.
            if (typeTransaction != 0) {
                query += " and transaction_type_id = " + typeTransaction;
            }
            if (isGroup)
                query += " and is_group = 1";
            query += " order by count_lines desc, name";

            String[] selectionArgs = null;
            if (parent != null && !isItem)
                selectionArgs = new String[]{parent};
            cursor = db.rawQuery(query, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new CategoryCursor(cursor);
    }

    /**
     * Returns budget plan rows for categories of the given type whose period overlaps the range. A
     * row overlaps when its begin falls in the range, its end falls in the range, or the range
     * lies inside it. Example with plain numbers: a plan covering 100–200 matches a range 120–150
     * through the third test and a range 150–250 through the second. category_id does not narrow
     * the query: both branches bind the same seven arguments. Rows are ordered by how many
     * turnover rows the category has.
     */
    public CategoriesPlanTurnoverCursor queryBudgetsPlanByCategoryParentPlan(String category_id, Calendar beginCal, Calendar endCal, TransactionType typeTransaction) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append(
                    "SELECT\n" +
                            "(SELECT count(period) FROM reg_CategoriesTurnover ct WHERE ct.category_id = cat._id) as count_lines, \n" +
                            "cp.*\n" +
                            " FROM reg_CategoriesPlanTurnover cp\n" +
                            "INNER JOIN ref_Categories cat\n" +
                            "ON cp.category_id = cat._id\n" +
                            "WHERE cat.transaction_type_id = ?\n" +
                            "AND (cp.begin_period BETWEEN ? AND ?\n" +
                            "OR cp.end_period BETWEEN ? AND ?\n" +
                            "OR (? BETWEEN cp.begin_period AND cp.end_period\n" +
                            "AND ? BETWEEN cp.begin_period AND cp.end_period))\n")
                    .append("ORDER BY count_lines DESC");
            String dateNumberBegin = String.valueOf(beginCal.getTimeInMillis());
            String dateNumberEnd = String.valueOf(endCal.getTimeInMillis());
            String typeT = String.valueOf(typeTransaction.getId());
            String[] selectionArgs;
            if (category_id != null) {
                selectionArgs = new String[]{typeT, dateNumberBegin, dateNumberEnd,
                        dateNumberBegin, dateNumberEnd, dateNumberBegin, dateNumberEnd};
            } else {
                selectionArgs = new String[]{typeT, dateNumberBegin, dateNumberEnd,
                        dateNumberBegin, dateNumberEnd, dateNumberBegin, dateNumberEnd};
            }
            cursor = db.rawQuery(sql.toString(), selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CategoriesPlanTurnoverCursor(cursor);
    }

    /**
     * Same overlap test as queryBudgetsPlanByCategoryParentPlan but limited to one category;
     * count_lines is a constant 0 and rows are ordered by begin_period. The eighth argument binds
     * cat._id.
     */
    public CategoriesPlanTurnoverCursor queryBudgetsPlanByCategoryPlan(String category_id, Calendar beginCal, Calendar endCal, TransactionType typeTransaction) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            String dateNumberBegin = String.valueOf(beginCal.getTimeInMillis());
            String dateNumberEnd = String.valueOf(endCal.getTimeInMillis());
            String typeT = String.valueOf(typeTransaction.getId());
            String[] selectionArgs = new String[]{typeT, dateNumberBegin, dateNumberEnd,
                    dateNumberBegin, dateNumberEnd, dateNumberBegin, dateNumberEnd, category_id};

            sql.append("SELECT\n" +
                    "0 as count_lines,\n" +
                    "cp.*\n" +
                    " FROM reg_CategoriesPlanTurnover cp\n" +
                    "INNER JOIN ref_Categories cat\n" +
                    "ON cp.category_id = cat._id\n" +
                    "WHERE cat.transaction_type_id = ?\n" +
                    "AND (cp.begin_period BETWEEN ? AND ?\n" +
                    "OR cp.end_period BETWEEN ? AND ?\n" +
                    "OR (? BETWEEN cp.begin_period AND cp.end_period\n" +
                    "AND ? BETWEEN cp.begin_period AND cp.end_period))\n" +
                    "AND cat._id = ?\n" +
                    "ORDER BY cp.begin_period");

            cursor = db.rawQuery(sql.toString(), selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CategoriesPlanTurnoverCursor(cursor);
    }

    /**
     * Newest limits first, by begin_period.
     */
    public LimitCursor queryLimits() {
        return new LimitCursor(queryItems("reg_Limits", " ORDER BY begin_period DESC "));
    }

    /**
     * Goals sorted by their finish date, earliest first.
     */
    public GoalCursor queryGoals() {
        return new GoalCursor(queryItems("doc_Goal", " ORDER BY finish_date"));
    }

    /**
     * Records of one debt, newest first; the parameter is a Debt object whose id is bound.
     */
    public RecordDebtCursor queryRecordsDebt(Debt debtId) {
        return new RecordDebtCursor(queryItems("reg_Records_debt", " ORDER BY period DESC",
                " WHERE debt_id = ?", new String[]{debtId.getId()}));
    }

    public AgentCursor queryAgents() {
        return new AgentCursor(queryItems("ref_Agent", null));
    }

    /**
     * Lists debts joined to their accounts through ref_Accounts.debt_id. When all is false only
     * debts whose account has a non-zero cached value are returned. Ordering puts the latest close
     * date first, then end date, then loan date.
     */
    public DebtCursor queryDebt(boolean all) {
        String sql = "select db.* from doc_Debt db\n" +
                "INNER JOIN ref_Accounts ac \n" +
                "ON db._id = ac.debt_id\n" +
                (!all ? "WHERE ac.value != 0\n" : "") +
                "ORDER BY date_close DESC, end_date DESC, date_loan DESC ";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DebtCursor(cursor);
    }

    public BudgetCursor queryBudgets() {
        return new BudgetCursor(queryItems("doc_Budget", " ORDER BY begin_period"));
    }

    /**
     * Deletes budgets of a category whose begin or end falls inside the range, together with their
     * plan turnover rows, and queues each removal through AppManager. A budget that starts before
     * and ends after the range is not matched. The ids are read through the field db; the deletes
     * run in one transaction on the writable connection, and any exception propagates after
     * rollback.
     */
    public void deleteBudgets(Category category, Calendar beginDate, Calendar endDate) {
        String dateBeginStr = String.valueOf(beginDate.getTimeInMillis());
        String dateEndStr = String.valueOf(endDate.getTimeInMillis());
        Cursor cursorBudget = db.rawQuery(
                "SELECT _id\n" +
                        "FROM doc_Budget\n" +
                        "WHERE doc_Budget.category_id = ?\n" +
                        "AND (begin_period BETWEEN ? AND ? \n" +
                        "OR end_period BETWEEN ? AND ?)",
                new String[]{category.getId(), dateBeginStr,
                        dateEndStr, dateBeginStr, dateEndStr});
        if (cursorBudget.getCount() > 0) {
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            mSQLlite.beginTransaction();
            try {
                while (cursorBudget.moveToNext()) {
                    String idDoc = cursorBudget.getString(cursorBudget.getColumnIndex("_id"));
                    mSQLlite.delete("doc_Budget", "_id = ?", new String[]{idDoc});
                    mSQLlite.delete("reg_CategoriesPlanTurnover", "budget_id = ?", new String[]{idDoc});
                    AppManager.get().removeObject(ObjectFBType.BUDGET, idDoc);
                }
                mSQLlite.setTransactionSuccessful();
            } finally {
                mSQLlite.endTransaction();
            }
        }
        cursorBudget.close();
    }

    /**
     * Visible leaf accounts, neither deleted nor hidden from the main screen, ordered by the
     * number of register rows so the most used come first.
     */
    public AccountCursor queryAccountItems() {
        Cursor cursor;
        String strSQL = "SELECT \n" +
                "(SELECT count(period) FROM [reg_Transactions] tr WHERE tr.account_id = main_table._id) as count_lines,\n" +
                "* \n" +
                "FROM [ref_Accounts] main_table\n" +
                "WHERE [is_group] = 0 AND [deleted] = 0 AND [hide_from_main_screen] = 0\n" +
                "ORDER BY count_lines desc, name";
        cursor = db.rawQuery(strSQL, null);
        return new AccountCursor(cursor);
    }

    /**
     * All accounts under the parent, or roots when parent is null, including deleted ones and
     * groups; has_child is always reported as 0.
     */
    public AccountCursor queryAllAccountsByParent(String parent) {
        StringBuilder sql = new StringBuilder();
        Cursor cursor = null;
        try {
            sql.append("")
                    .append("select (SELECT count(period) FROM [reg_Transactions] tr WHERE tr.account_id = main_table._id) as count_lines,\n" + "0" +
                            "  as  has_child, "+
                            "* " +
                            " from ref_Accounts main_table");

            if (parent == null) {
                String query = sql.toString() + " where parent_id is null or parent_id = ''";
                cursor = db.rawQuery(query, null);
            } else {
                String query = sql.toString() + " where parent_id = ?";
                cursor = db.rawQuery(query, new String[]{parent});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new AccountCursor(cursor);
    }

    /**
     * Lists accounts with filters combined as SQL fragments. isItem returns leaf accounts anywhere
     * in the tree; otherwise children of parent, or roots (parent_id null or bound "") when parent
     * is null. isDebt false excludes accounts linked to a debt; debtId, when given, is excluded by
     * comparing it with _id. When isGroup is set the is_group filter replaces the deleted filter,
     * so addDeleted has no effect in that mode. Example: parent null, isItem false, isDebt false,
     * addDeleted false give "where (parent_id is null or parent_id = ?) and (debt_id is null or
     * debt_id = '')  and deleted = 0" with argument "".
     */
    public AccountCursor queryAccountsByParent(String parent, boolean addDeleted, boolean isGroup, boolean isItem, boolean isDebt, String debtId) {
        StringBuilder sql = new StringBuilder();
        String hasChild = " coalesce((select 1 from ref_Accounts parent_table where parent_table.parent_id=main_table._id limit 1),0)  as  has_child";
        if (isGroup)
            hasChild = " coalesce((select 1 from ref_Accounts parent_table where parent_table.parent_id=main_table._id and parent_table.is_group = 1 limit 1),0)  as  has_child";
        else if (isItem)
            hasChild = " 0" + " as has_child";
        Cursor cursor = null;
        try {
            sql.append("select (SELECT count(period) FROM [reg_Transactions] tr WHERE tr.account_id = main_table._id) as count_lines,\n" +
                    hasChild + ", " +
                    "*  from ref_Accounts main_table");
            String debtQuery = (!addDeleted ? " and deleted = 0" : "");
            debtQuery = (isGroup ? " and is_group = 1" : debtQuery);
            String idQuery = (debtId != null ? " and _id <> " + DatabaseUtils.sqlEscapeString(debtId) + " " : "");
            String notDebt = " ";
            if (!isDebt) {
                notDebt = " and (debt_id is null or debt_id = '') ";
            }
            if (isItem) {
                debtQuery = " where is_group = 0" + notDebt + debtQuery + idQuery;
                debtQuery += " ORDER BY count_lines desc, name";
                cursor = db.rawQuery(sql.toString() + debtQuery, null);
            } else {
                if (parent == null) {
                    debtQuery = " where (parent_id is null or parent_id = ?)" + notDebt + debtQuery + idQuery;
                    debtQuery += " ORDER BY count_lines desc, name";
                    String query = sql.toString() + debtQuery;
                    cursor = db.rawQuery(query, new String[]{""});
                } else {
                    debtQuery = " where parent_id = ?" + notDebt + debtQuery + idQuery;
                    debtQuery += " ORDER BY count_lines desc, name";
                    String query = sql.toString() + debtQuery;
                    cursor = db.rawQuery(query, new String[]{parent});
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new AccountCursor(cursor);
    }

    /**
     * Reads the row stored for this transaction type in doc_last_transaction, which
     * insertTransaction fills with type, account, target account and category only. Returns null
     * unless exactly one row comes back; the limit of 1 makes that zero or one.
     */
    public Transaction queryLastTransaction(TransactionType tt) {
        Cursor cursor = db.query("doc_last_transaction", null,
                "transaction_type_id = ?",
                new String[]{String.valueOf(tt.getId())}, null, null, null, "1");

        Transaction transaction = null;
        if (cursor.getCount() == 1) {
            TransactionCursor transactionCursor = new TransactionCursor(cursor);
            transactionCursor.moveToFirst();
            transaction = transactionCursor.getTransaction();
        }
        cursor.close();
        return transaction;
    }

    /**
     * Public entry for a new transaction: the document, its register rows, its turnover and the
     * account balances are written in one SQLite transaction. When isNew is set, the trimmed
     * values go to doc_last_transaction as the last used account and category for the type.
     * Exceptions are not caught here; endTransaction without success rolls everything back and the
     * exception reaches the caller.
     */
    public void insertTransaction(Transaction transaction, boolean isNew) {
        ContentValues values = fillTransaction(transaction);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            insertTransaction(mSQLlite, transaction, values);
            // These three keys, together with those removed inside the static insertTransaction,
            // are dropped so only type, account, target account and category reach
            // doc_last_transaction.
            values.remove("plan");
            values.remove("auto");
            values.remove("textSMS");
            if (isNew)
                mSQLlite.insert("doc_last_transaction", null, values);
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }

    }

    /**
     * Public entry for an edited transaction; all rebuild steps share one transaction and roll
     * back together on an exception.
     */
    public void updateTransaction(Transaction transaction) {
        ContentValues values = fillTransaction(transaction);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            updateTransaction(mSQLlite, transaction, values);
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Register rows and the document are deleted first, so the balance refresh that follows sums
     * without this transaction. The object's previous accounts are refreshed too when set.
     */
    public void deleteTransaction(Transaction transaction) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            deleteRecordsByTransaction(mSQLlite, transaction);
            mSQLlite.delete("doc_transaction", "_id= ? ", new String[]{transaction.getId()});
            updateBalanceByTransaction(mSQLlite, transaction);
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Writes on the caller's connection without starting a transaction, so it joins any
     * transaction the caller has open, as fillCategories uses it.
     */
    public void insertCategory(SQLiteDatabase db, Category defaultCategory) {

        ContentValues values = fillCategory(defaultCategory);

        db.insert("ref_Categories", null, values);
    }

    /**
     * Takes its own writable connection; used for the one category that fillCategories inserts
     * before its batch.
     */
    public void insertCategory(Category defaultCategory) {
        ContentValues values = fillCategory(defaultCategory);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("ref_Categories", null, values);
    }

    /**
     * Maps a Category to ref_Categories columns. A missing parent is stored as "" to match the
     * root filters; default_account_id and image are omitted when null. The transaction type must
     * be set or getTransactionType().getId() throws.
     */
    private ContentValues fillCategory(Category defaultCategory) {
        ContentValues values = new ContentValues();
        values.put("_id", defaultCategory.getId());

        values.put("name", defaultCategory.getName());
        if (defaultCategory.getParentId() != null)
            values.put("parent_id", defaultCategory.getParentId());
        else
            values.put("parent_id", "");
        if (defaultCategory.getDefaultAccount() != null)
            values.put("default_account_id", defaultCategory.getDefaultAccount().getId());
        if (defaultCategory.getImage() != null)
            values.put("image", defaultCategory.getImage());
        values.put("description", defaultCategory.getDescription());
        values.put("transaction_type_id", defaultCategory.getTransactionType().getId());
        if (defaultCategory.isDeleted())
            values.put("deleted", 1);
        else
            values.put("deleted", 0);

        if (defaultCategory.isGroup())
            values.put("is_group", 1);
        else
            values.put("is_group", 0);
        return values;
    }

    /**
     * Updates the category row and, when its parent changed, rebuilds turnover for its
     * transactions, because each turnover row is copied to every ancestor and the copies under the
     * old parents no longer apply. The row is written before the rebuild, which re-reads each
     * transaction and walks its category's parents.
     */
    public void updateCategory(Category defaultCategory, boolean isChangeParent) {
        ContentValues values = fillCategory(defaultCategory);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.update("ref_Categories", values, "_id= ? ", new String[]{defaultCategory.getId()});
        if (isChangeParent)
            updateTransactionsTurnover(defaultCategory);
    }

    public void insertLimit(Limit object) {
        ContentValues values = fillLimit(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.insert("reg_Limits", null, values);
    }

    public void insertGoal(Goal object) {
        ContentValues values = fillGoal(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.insert("doc_Goal", null, values);
    }


    public void insertDebt(Debt object) {
        ContentValues values = fillDebt(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.insert("doc_Debt", null, values);
    }

    public void insertAgent(Agent object) {
        ContentValues values = fillAgent(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.insert("ref_Agent", null, values);
    }

    /**
     * A budget is stored twice: as a doc_Budget document and as one reg_CategoriesPlanTurnover row
     * with the same amount, currency and period keyed by the budget id. Writes on the caller's
     * connection.
     */
    public void insertBudget(SQLiteDatabase db, Budget object) {
        ContentValues values = fillBudget(object);
        db.insert("doc_Budget", null, values);

        values = fillCategoriesPlanTurnover(object);
        db.insert("reg_CategoriesPlanTurnover", null, values);
    }

    /**
     * Replaces a category's budgets in a range with a series of consecutive budgets. Existing
     * budgets whose begin or end falls in the range are removed first. Then each period runs from
     * beginCal to the point reached by object.addPeriod, and the next one starts 1 ms after that
     * end, so neighbouring budgets never share a millisecond. The loop continues while a period
     * begins before the end date, so the last budget keeps its full length even if it ends later.
     * With isAll each new budget is queued as changed, and the deleted ones are queued for
     * removal.
     */
    public void insertBudgets(Budget object, boolean isAll) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            deleteBudgetsInPeriod(mSQLlite, object, isAll);

            Calendar beginCal = MyCalendar.getNewCalendar(object.getBeginDate());
            // The first end starts as a copy of the begin and is then advanced by one budget
            // period.
            Calendar endCal = MyCalendar.getNewCalendar(beginCal);
            object.addPeriod(endCal);

            while (beginCal.before(object.getEndDate())) {

                Budget budget = new Budget(true);
                budget.setCategory(object.getCategory());
                budget.setCurrency(object.getCurrency());
                budget.setCountPeriod(object.getCountPeriod());
                budget.setTypeOfPeriod(object.getTypeOfPeriod());
                budget.setAmount(object.getAmount());

                budget.setBeginDate(beginCal);
                budget.setEndDate(endCal);

                insertBudget(mSQLlite, budget);
                if (isAll)
                    addObjectFB(ObjectFBType.BUDGET, budget.getId(), true);
                // Fresh calendars are taken from MyCalendar.getNewCalendar rather than changing
                // the ones already handed to the previous budget.
                beginCal = MyCalendar.getNewCalendar(endCal);
                beginCal.add(Calendar.MILLISECOND, 1);

                endCal = MyCalendar.getNewCalendar(beginCal);
                object.addPeriod(endCal);
            }
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Deletes doc_Budget and plan rows of the budget's category whose begin or end lies in the
     * budget's own period. The ids are read through the field db and deleted through the given
     * connection; removal is queued only when isAll is set.
     */
    private void deleteBudgetsInPeriod(SQLiteDatabase db, Budget object, boolean isAll) {
        String dateBeginStr = String.valueOf(object.getBeginDate().getTimeInMillis());
        String dateEndStr = String.valueOf(object.getEndDate().getTimeInMillis());
        Cursor cursorBudget = null;
        cursorBudget = this.db.rawQuery("SELECT _id\n" +
                        "FROM doc_Budget\n" +
                        "WHERE doc_Budget.category_id = ?\n" +
                        "AND (begin_period BETWEEN ? AND ? \n" +
                        "OR end_period BETWEEN ? AND ?)",
                new String[]{object.getCategory().getId(), dateBeginStr, dateEndStr, dateBeginStr, dateEndStr});
        if (cursorBudget.getCount() > 0) {
            while (cursorBudget.moveToNext()) {
                String idDoc = cursorBudget.getString(cursorBudget.getColumnIndex("_id"));
                db.delete("doc_Budget", "_id = ?", new String[]{idDoc});
                db.delete("reg_CategoriesPlanTurnover", "budget_id = ?", new String[]{idDoc});
                if (isAll)
                    AppManager.get().removeObject(ObjectFBType.BUDGET, idDoc);
            }
        }
        cursorBudget.close();
    }

    /**
     * Returns ids of a table that have no pending row in ObjectsFB, skipping deleted rows for
     * accounts and categories. The table name is concatenated into the SQL, so it has to be one of
     * the fixed table names.
     */
    public List<String> getAllId(String table) {
        List<String> arr = new ArrayList<>();

        String sql = "SELECT o._id FROM " + table + " o\n" +
                "LEFT JOIN ObjectsFB fb\n" +
                "ON o._id = fb._id\n" +
                "WHERE fb._id is null" +
                (table.equals("ref_Accounts") || table.equals("ref_Categories") ? " AND o.deleted = 0" : "");
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                arr.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return arr;
    }

    /**
     * True when a row with the id exists; for accounts and categories a row marked deleted counts
     * as absent.
     */
    public boolean isExist(String table, String id) {
        boolean exist;


        String sql = "SELECT _id FROM " + table + " WHERE _id = ?" +
                (table.equals("ref_Accounts") || table.equals("ref_Categories") ? " and deleted = 0" : "");
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        exist = cursor != null && cursor.moveToFirst();
        if (cursor != null)
            cursor.close();
        return exist;
    }

    /**
     * True when the id has a pending removal in ObjectsFB, i.e. a row written by removeObjectFB
     * with transactions_type 0.
     */
    public boolean isRemovedObject(String id) {
        boolean exist;


        String sql = "SELECT _id FROM ObjectsFB WHERE transactions_type = 0 AND _id = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        exist = cursor != null && cursor.moveToFirst();
        if (cursor != null)
            cursor.close();
        return exist;
    }

    /**
     * Inserts a debt record and refreshes the balances it touches (payer account, previous account
     * and the debt's account) in one transaction. The record must be inserted first because the
     * balances are summed from reg_Records_debt.
     */
    public void insertRecordDebt(RecordDebt object) {
        ContentValues values = fillRecordDebt(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            mSQLlite = this.getWritableDatabase();
            mSQLlite.insert("reg_Records_debt", null, values);

            updateAccountBalanceByRecordDebt(mSQLlite, object);
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Absent currency and account are stored as "", and both period bounds as epoch milliseconds.
     */
    private ContentValues fillLimit(Limit object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put("begin_period", object.getBeginPeriod().getTimeInMillis());
        values.put("end_period", object.getEndPeriod().getTimeInMillis());
        values.put("value", (object.getValue()));
        values.put("fact", (object.getFact()));
        values.put("currency_id", object.getCurrency() == null ? "" : object.getCurrency().getId());
        values.put("account_id", object.getAccount() != null ? object.getAccount().getId() : "");
        return values;
    }

    /**
     * The goal's linked accounts are stored as one string produced by getAccountsString;
     * description null becomes "".
     */
    private ContentValues fillGoal(Goal object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put("name", object.getName());
        values.put("finish_date", object.getFinishDate().getTimeInMillis());
        values.put("currency_id", object.getCurrency() == null ? "" : object.getCurrency().getId());
        values.put("amount", object.getAmount());
        values.put("description", object.getDescription() != null ? object.getDescription() : "");
        if (object.getImage() != null)
            values.put("image", object.getImage());
        values.put("accounts", object.getAccountsString());
        return values;
    }

    /**
     * A missing close or end date is stored as 0 rather than null. The amount column of doc_Debt
     * is not written by this mapping.
     */
    private ContentValues fillDebt(Debt object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        //Agent
        values.put("agent_id", object.getAgent().getId());
        values.put("type_id", object.getDebtType().getId());
        values.put("date_loan", object.getLoanDate().getTimeInMillis());
        values.put("date_close", object.getCloseDate() == null ? 0L : object.getCloseDate().getTimeInMillis());
        values.put("end_date", object.getEndDate() != null ? object.getEndDate().getTimeInMillis() : 0L);
        values.put("currency_id", object.getCurrency() == null ? "" : object.getCurrency().getId());
        values.put("description", object.getDescription() != null ? object.getDescription() : "");
        return values;
    }

    /**
     * Builds a debt record in two currencies. amount is the entered amount times the record's
     * coefficient, in the paying account's currency; amount_to is the same value converted into
     * the debt account's currency at the record's date. Example: 100 with coefficient -1 gives
     * amount -100; if the conversion returns -92, amount_to is -92, so the payer's balance drops
     * by 100 and the debt account, summed as -amount_to, shows 92. The record, its account, its
     * debt and the debt's account must all be set.
     */
    private ContentValues fillRecordDebt(RecordDebt object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put("account_id", object.getAccount().getId());
        values.put("account_to_id", object.getDebt().getAccount().getId());
        values.put("debt_id", object.getDebt().getId());
        values.put("period", object.getPeriod().getTimeInMillis());
        values.put("type_id", object.getRecordDebtType().getId());
        double amount = object.getAmount() * object.getCoefficient();
        values.put("amount", (amount));
        // amount converted to the currency of the debt account
        amount =  CurrencyUtils.recalculationFromCurrencyToCurrency(object.getPeriod().getTime(), object.getAccount().getCurrency().getId(),
                object.getDebt().getAccount().getCurrency().getId(), amount);
        values.put("amount_to", (amount));
        values.put("description", object.getDescription() == null ? "" : object.getDescription());
        return values;
    }

    /**
     * Agents have only an id and a name.
     */
    private ContentValues fillAgent(Agent object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put("name", object.getName());
        return values;
    }

    /**
     * count_period and type_of_period are stored so the budget's period rule is kept with the
     * document.
     */
    private ContentValues fillBudget(Budget object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put("category_id", object.getCategory().getId());
        values.put("currency_id", object.getCurrency().getId());
        values.put("amount", (object.getAmount()));
        values.put("count_period", object.getCountPeriod());
        values.put("type_of_period", object.getTypeOfPeriod().getId());

        values.put("begin_period", object.getBeginDate().getTimeInMillis());
        values.put("end_period", object.getEndDate().getTimeInMillis());
        return values;
    }

    /**
     * Mirrors fillBudget for the plan register; the budget id becomes budget_id, part of the
     * table's primary key.
     */
    private ContentValues fillCategoriesPlanTurnover(Budget object) {
        ContentValues values = new ContentValues();
        values.put("budget_id", object.getId());
        values.put("category_id", object.getCategory().getId());
        values.put("currency_id", object.getCurrency().getId());
        values.put("amount", (object.getAmount()));
        values.put("begin_period", object.getBeginDate().getTimeInMillis());
        values.put("end_period", object.getEndDate().getTimeInMillis());
        return values;
    }

    public void updateLimit(Limit object) {
        ContentValues values = fillLimit(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.update("reg_Limits", values, "_id= ? ", new String[]{object.getId()});
    }

    public void updateGoal(Goal object) {
        ContentValues values = fillGoal(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.update("doc_Goal", values, "_id= ? ", new String[]{object.getId()});
    }

    /**
     * The table name comes from the object itself rather than being fixed here.
     */
    public void updateAgent(Agent object) {
        ContentValues values = fillAgent(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.update(object.getTable(), values, "_id= ? ", new String[]{object.getId()});
    }

    /**
     * Updates a debt record and refreshes the affected balances in one transaction, in the same
     * order as insertRecordDebt.
     */
    public void updateRecordDebt(RecordDebt object) {
        ContentValues values = fillRecordDebt(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            mSQLlite.update(object.getTable(), values, "_id= ? ", new String[]{object.getId()});

            updateAccountBalanceByRecordDebt(mSQLlite, object);
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Refreshes cached balances after a debt record changes: the record's account, the previous
     * account when it differs, and the debt's own account. Nothing is refreshed when the record
     * has no account. Each Account object is modified in place.
     */
    private void updateAccountBalanceByRecordDebt(SQLiteDatabase mSQLlite, RecordDebt object) {
        Account account;

        if (object.getAccount() == null)
            return;

        account = object.getAccount();
        account.setBalance(getAccountBalance(account));
        mSQLlite.update("ref_Accounts", fillAccount(account), "_id= ? ", new String[]{account.getId()});

        // The comparison by id avoids recomputing the same account twice when the account was not
        // changed.
        if (object.getPrevAccount() != null && !object.getPrevAccount().getId().equals(object.getAccount().getId())) {
            account = object.getPrevAccount();
            account.setBalance(getAccountBalance(account));
            mSQLlite.update("ref_Accounts", fillAccount(account), "_id= ? ", new String[]{account.getId()});

        }

        // The debt must be set and carry an account; that account's balance comes from -amount_to
        // sums.
        Debt debt = object.getDebt();
        account = debt.getAccount();
        account.setBalance(getAccountBalance(account));
        mSQLlite.update("ref_Accounts", fillAccount(account), "_id= ? ", new String[]{account.getId()});
    }

    public void updateDebt(Debt object) {
        ContentValues values = fillDebt(object);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.update(object.getTable(), values, "_id= ? ", new String[]{object.getId()});
    }

    /**
     * Rebuilds turnover for every transaction that has a turnover row under the given category.
     * Because ancestors get copies, this also covers transactions of all its descendants, so
     * moving a group updates its whole subtree. The rebuild runs in one transaction; an exception
     * is printed and rolls it back.
     */
    private void updateTransactionsTurnover(Category defaultCategory) {
        try {

            Cursor transactionCursor = db.rawQuery("SELECT \n" +
                            "  doc.*       \n" +
                            "FROM\n" +
                            "  reg_CategoriesTurnover reg  \n" +
                            "    INNER JOIN doc_transaction doc\n" +
                            "      ON reg.transaction_id = doc._id\n" +
                            "WHERE \n" +
                            "  reg.[category_id] = ?",
                    new String[]{defaultCategory.getId()});

            TransactionCursor cursor = new TransactionCursor(transactionCursor);
            cursor.moveToFirst();
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            mSQLlite.beginTransaction();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Transaction transaction = cursor.getTransaction();
                        deleteCategoriesTurnoverByTransaction(mSQLlite, transaction);
                        insertCategoriesTurnover(mSQLlite, transaction);
                    } while (cursor.moveToNext());
                }
                mSQLlite.setTransactionSuccessful();
            } finally {
                mSQLlite.endTransaction();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the category row; turnover rows and transactions that refer to it are left as
     * they are.
     */
    public void deleteCategory(Category defaultCategory) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.delete("ref_Categories", "_id= ? ", new String[]{defaultCategory.getId()});
    }

    public void insertAccount(Account account) {
        ContentValues values = fillAccount(account);

        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.insert("ref_Accounts", null, values);
    }

    /**
     * Counts every document in doc_transaction, actual and planned.
     */
    public long getCountTransactions() {
        long count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(_id) as count FROM doc_transaction", null);
        if (cursor.moveToFirst()) {
            count = cursor.getLong(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Saves an account and, when the balance of a plain non-debt account was edited by hand,
     * records the difference as a balance-adjustment transaction. Example: previous value 500 and
     * new balance 650 give an adjustment of +150; a new balance of 400 gives -100. The adjustment
     * gets a doc_transaction row and one RECEIPT register row so that later recomputation by
     * getAccountBalance agrees with the stored value, and it is queued for sync.
     */
    public void updateAccount(Account account) {
        ContentValues values = fillAccount(account);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {

            mSQLlite.update("ref_Accounts", values, "_id= ? ", new String[]{account.getId()});
            // Groups and debt accounts derive their value from other rows, so only plain accounts
            // get adjustments.
            if (!account.isGroup() && account.getDebtId() == null && account.getBalance() != account.getPrevValue()) {
                Transaction tempTransaction = new Transaction(true);
                tempTransaction.setTransactionType(TransactionType.BALANCE_ADJUSTMENT);
                tempTransaction.setAccount(account);
                double amount = account.getBalance() - account.getPrevValue();
                tempTransaction.setAmount(amount);
                ContentValues valuesTemp = fillTransaction(tempTransaction);
                addObjectFB(ObjectFBType.TRANSACTION, tempTransaction.getId(), true);
                mSQLlite.insert("doc_transaction", null, valuesTemp);
                // RECEIPT keeps the sign of amount, so a negative difference becomes a negative
                // register row.
                valuesTemp = fillRegOperationsRecord(tempTransaction, RecordsType.RECEIPT);
                mSQLlite.insert("reg_Transactions", null, valuesTemp);
            }
            mSQLlite.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    public void deleteAccount(Account defaultAccount) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.delete("ref_Accounts", "_id= ? ", new String[]{defaultAccount.getId()});
    }

    public void deleteLimit(Limit object) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.delete("reg_Limits", "_id= ? ", new String[]{object.getId()});
    }


    /**
     * Deletes every budget of the object's category that overlaps its period, not only this
     * budget's id, and queues no removals.
     */
    public void deleteBudget(Budget object) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            deleteBudgetsInPeriod(mSQLlite, object, false);
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Generic delete for any Item by its table and id. Deleting a debt first removes all its
     * records; deleting a debt record then refreshes the balances it had affected, after the row
     * is gone so the sums exclude it.
     */
    public void deleteItem(Item object) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            if (object.getTable().equals("doc_Debt")) {
                mSQLlite = this.getWritableDatabase();
                mSQLlite.delete("reg_Records_debt", "debt_id= ? ", new String[]{object.getId()});
            }
            mSQLlite.delete(object.getTable(), "_id= ? ", new String[]{object.getId()});

            if (object instanceof RecordDebt) {
                updateAccountBalanceByRecordDebt(mSQLlite, (RecordDebt) object);
            }
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Clears the default account of every category that points at the given account and saves each
     * category with save(true).
     */
    private void clearCategoriesReferencesOnAccount(Account account) {
        String sql = getCategoriesQuery() + " where main_table.default_account_id = ?";
        CategoryCursor cursor = new CategoryCursor(db.rawQuery(sql, new String[]{account.getId()}));

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Category category = cursor.getCategory();
                category.setDefaultAccount(null);
                category.save(true);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * True when any transaction uses the account as source or target; the limit of 1 stops at the
     * first match.
     */
    public boolean checkReferencesOnAccount(Account defaultAccount) {
        Cursor cursor = db.rawQuery("select _id from doc_transaction where account_id = ? or account_to_id = ? limit 1",
                new String[]{defaultAccount.getId(), defaultAccount.getId()});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Clears category default-account links only when no transaction references the account, and
     * returns whether references exist.
     */
    public boolean checkReferencesAndClearOnAccount(Account defaultAccount) {
        boolean references = checkReferencesOnAccount(defaultAccount);
        if (!references) {
            clearCategoriesReferencesOnAccount(defaultAccount);
        }
        return references;
    }

    /**
     * Checks only the category's own id; transactions in child categories are not found.
     */
    public Boolean checkReferencesOnCategory(Category category) {
        Cursor cursor = db.rawQuery("select _id from doc_transaction where category_id = ? limit 1",
                new String[]{category.getId()});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public boolean checkAccountHasChild(Account defaultAccount) {

        Cursor cursor = db.rawQuery("select _id from ref_Accounts where parent_id = ? limit 1",
                new String[]{defaultAccount.getId()});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public boolean checkCategoryHasChild(Category defaultCategory) {
        Cursor cursor = db.rawQuery("select _id from ref_Categories where parent_id = ? limit 1",
                new String[]{defaultCategory.getId()});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Returns the total of cached account values in the main currency, using the latest rates at
     * or before date; the amounts themselves are the current cached balances, and date only
     * selects the rates. Each value is multiplied by the rate and divided by the nominal, both
     * defaulting to 1. Example: 100 at rate 2000 with nominal 100 gives 2000. Groups store value
     * 0, so leaf money is counted once. Returns 0 without a main currency.
     */
    public double getBalance(Date date) {
        double value = 0;
        if (AppManager.getMainCurrency() != null) {
            String mainId = AppManager.getMainCurrency().getId();
            // When the main currency's short name is RUB the rate column is used, otherwise
            // cross_rate.
            String CROSS_RATE = AppManager.getMainCurrency().getShortName().equals("RUB") ? "rate" : "cross_rate";
            String sql = "SELECT       \n" +
                    "       sum(ac.value * \n" +
                    "       COALESCE((SELECT f." + CROSS_RATE + " FROM reg_CurrenciesRate f WHERE f.period<=? AND ac.currency_id = f.currency_id ORDER BY f.period DESC limit 1 ),1)/\n" +
                    "       COALESCE((SELECT f.nominal FROM reg_CurrenciesRate f WHERE f.period<=? AND ac.currency_id = f.currency_id AND ac.currency_id <> ? ORDER BY f.period DESC limit 1 ),1)) as amount\n" +
                    "FROM ref_Accounts ac \n" +
                    "WHERE ac.deleted = 0  \n" +
                    "      and ac.hide_in_balance = 0";
            String dateNumber = String.valueOf(date.getTime());
            Cursor cursor = db.rawQuery(sql, new String[]{dateNumber, dateNumber, mainId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // An aggregate without GROUP BY yields one row, so the loop reads that single
                    // total.
                    do {
                        value = cursor.getDouble(cursor.getColumnIndex("amount"));
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Per-currency totals of visible leaf accounts from the cached value column; the caller must
     * close the cursor.
     */
    public Cursor getAllCurrenciesBalance() {
        String sql = "SELECT \n" +
                "SUM(value) AS amount,\n" +
                "currency_id\n" +
                "FROM ref_Accounts\n" +
                "WHERE deleted = 0 \n" +
                "and hide_in_balance = 0 AND is_group = 0     \n" +
                "GROUP BY currency_id";
        return db.rawQuery(sql, null);
    }

    /**
     * Builds a daily balance series in the main currency from register rows rather than cached
     * values. For each day boundary from fromDate + 1 day it sums, per account currency,
     * non-planned reg_Transactions, debt records paid by the account and -amount_to of debt
     * records aimed at it, all dated up to 1 ms before the boundary. The rows go into a temporary
     * table t, are then converted with the rates valid at each point and grouped per point.
     * Example: fromDate 0 and toDate 3 days give points at 1, 2 and 3 days minus 1 ms. Without a
     * main currency an empty list is returned.
     */
    public ArrayList<PeriodAmount> getBalance(long fromDate, long toDate) {
        ArrayList<PeriodAmount> arr = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        long endDate = 0;
        if (AppManager.getMainCurrency() != null) {
            String defaultCur = AppManager.getMainCurrency().getId();
            String CROSS_RATE = AppManager.getMainCurrency().getShortName().equals("RUB") ? "rate" : "cross_rate";
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            mSQLlite.beginTransaction();
            try {
                // Table t is created and dropped inside the same transaction, so an exception
                // rolls it back along with everything else.
                mSQLlite.execSQL("CREATE TABLE [t] ([p] BIGINT, [c] CHAR(36), [a] double)");

                int counter = 1;
                // 86400000 ms is one day; the first point is one day after fromDate.
                endDate = fromDate + 86400000L;


                String sqlTransaction =
                        ("SELECT ? as p,\n" +
                                "ac.currency_id,     \n" +
                                "sum(tr.amount) as amount\n" +
                                "FROM ref_Accounts ac INNER JOIN reg_Transactions tr\n" +
                                "ON tr.account_id  = ac._id\n" +
                                "WHERE tr.[period]<= ? and tr.plan = 0 and ac.deleted = 0 and ac.hide_in_balance = 0\n" +

                                "group by p, ac.currency_id\n" +

                                "UNION ALL\n" +

                                "SELECT ? as p,\n" +
                                "ac.currency_id,     \n" +
                                "SUM(rc.amount) as amount\n" +
                                "FROM ref_Accounts ac INNER JOIN reg_Records_debt rc\n" +
                                "ON rc.account_id  = ac._id\n" +
                                "WHERE rc.[period]<= ? and ac.deleted = 0 and ac.hide_in_balance = 0\n" +

                                "group by p, ac.currency_id\n" +

                                "UNION ALL\n" +

                                "SELECT ? as p,\n" +
                                "ac.currency_id,     \n" +
                                "SUM(-rc.amount_to) as amount\n" +
                                "FROM ref_Accounts ac INNER JOIN reg_Records_debt rc\n" +
                                "ON rc.account_to_id  = ac._id\n" +
                                "WHERE rc.[period]<= ? and ac.deleted = 0 and ac.hide_in_balance = 0\n" +
                                "group by p, ac.currency_id\n")
                                .replace("?", String.valueOf(endDate - 1));

                sql.append("INSERT INTO t(p, c, a)\n");
                sql.append(sqlTransaction);


                // one block of balances per day, flushed every 100 days
                while (endDate < toDate) {
                    counter++;
                    endDate += 86400000L;

                    sqlTransaction =
                            ("SELECT ? as p,\n" +
                                    "ac.currency_id,     \n" +
                                    "sum(tr.amount) as amount\n" +
                                    "FROM ref_Accounts ac INNER JOIN reg_Transactions tr\n" +
                                    "ON tr.account_id  = ac._id\n" +
                                    "WHERE tr.[period]<= ? and tr.plan = 0 and ac.deleted = 0 and ac.hide_in_balance = 0\n" +

                                    "group by p, ac.currency_id\n" +

                                    "UNION ALL\n" +

                                    "SELECT ? as p,\n" +
                                    "ac.currency_id,     \n" +
                                    "SUM(rc.amount) as amount\n" +
                                    "FROM ref_Accounts ac INNER JOIN reg_Records_debt rc\n" +
                                    "ON rc.account_id  = ac._id\n" +
                                    "WHERE rc.[period]<= ? and ac.deleted = 0 and ac.hide_in_balance = 0\n" +

                                    "group by p, ac.currency_id\n" +

                                    "UNION ALL\n" +

                                    "SELECT ? as p,\n" +
                                    "ac.currency_id,     \n" +
                                    "SUM(-rc.amount_to) as amount\n" +
                                    "FROM ref_Accounts ac INNER JOIN reg_Records_debt rc\n" +
                                    "ON rc.account_to_id  = ac._id\n" +
                                    "WHERE rc.[period]<= ? and ac.deleted = 0 and ac.hide_in_balance = 0\n" +
                                    "group by p, ac.currency_id\n")
                                    .replace("?", String.valueOf(endDate - 1));

                    if (counter > 1) {
                        sql.append("UNION ALL\n");
                    } else {
                        sql.append("INSERT INTO t(p, c, a)\n");
                    }
                    sql.append(sqlTransaction);
                    // At 100 blocks the batch is executed and the builder and counter restart.
                    if (counter == 100) {
                        String sqlResult = sql.toString();

                        mSQLlite.execSQL(sqlResult);
                        sql = new StringBuilder();
                        counter = 0;
                    }
                }

                // Runs the last partial batch; counter 0 means the previous flush already covered
                // everything.
                if (counter > 0) {
                    String sqlResult = sql.toString();
                    mSQLlite.execSQL(sqlResult);
                }

                // Converts each currency sum with the rate valid at its point, with the same rate,
                // nominal and main-currency rules as getBalance(Date), and adds them per point.
                sqlTransaction =
                        "SELECT \n" +
                                "t.[p] as p,\n" +
                                "sum(t.[a] *\n" +
                                "COALESCE((SELECT f." + CROSS_RATE + " FROM reg_CurrenciesRate f WHERE f.period<=t.[p] AND t.c = f.currency_id ORDER BY f.period DESC limit 1 ),1)/\n" +
                                "COALESCE((SELECT f.nominal FROM reg_CurrenciesRate f WHERE f.period<=t.[p] AND t.c = f.currency_id AND t.c <> ? ORDER BY f.period DESC limit 1 ),1)) as amount\n" +
                                "FROM t\n" +
                                "group by p";

                PeriodAmountCursor cursor = new PeriodAmountCursor(db.rawQuery(sqlTransaction, new String[]{defaultCur}));

                if (cursor.moveToFirst()) {
                    do {
                        arr.add(cursor.getPeriodAmount());
                    } while (cursor.moveToNext());
                }
                cursor.close();

                mSQLlite.execSQL("DROP TABLE t");
                mSQLlite.setTransactionSuccessful();
            }
            finally {
                mSQLlite.endTransaction();
            }
            return arr;
        } else
            return arr;
    }


    /**
     * True when the account has at least one non-planned register row whose transaction_type_id is
     * neither 4 nor 5.
     */
    public boolean accountHasTransactions(Account defaultAccount) {
        Cursor cursor = db.rawQuery("select transaction_id  from reg_Transactions  where plan = 0 and account_id = ? and transaction_type_id <> 5 and transaction_type_id <> 4 limit 1",
                new String[]{defaultAccount.getId()});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }


    /**
     * Sums register amounts of one transaction type in a date range, converted to the main
     * currency row by row. For each row cross_rate is used when non-zero, otherwise rate; a rate
     * of 1 adds the amount unchanged, any other value adds amount × rate / nominal rounded to two
     * decimals half-up. Example: -50 with cross_rate 1.1 and nominal 1 adds -55.00, and for
     * expenses the total is negated to a positive 55. Unlike getBalance(Date) this choice does not
     * depend on the main currency's short name.
     */
    public double getIncomeExpenseBalance(long beginDate, long endDate, TransactionType typeTransaction, String categoryId,
                                          String filterText, TransactionKind kind, HashMap<String, SimpleObject> arrAccounts, HashMap<String, SimpleObject> arrCategories) {
        double value = 0;

        String[] selectionArgs;
        // The category id is bound only when getSqlTransactionBalance adds its placeholder, i.e.
        // when a category is given and no category map is used.
        if (categoryId == null || arrCategories != null) {
            selectionArgs = new String[]{String.valueOf(beginDate), String.valueOf(endDate)};
        } else {
            selectionArgs = new String[]{String.valueOf(beginDate), String.valueOf(endDate), categoryId};
        }
        String sql = getSqlTransactionBalance(kind, typeTransaction, filterText, categoryId, arrAccounts, arrCategories);
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    double rate = cursor.getDouble(cursor.getColumnIndex("rate"));
                    double cross_rate = cursor.getDouble(cursor.getColumnIndex("cross_rate"));
                    if (cross_rate != 0)
                        rate = cross_rate;
                    double nominal = cursor.getDouble(cursor.getColumnIndex("nominal"));
                    double amount = cursor.getDouble(cursor.getColumnIndex("amount"));

                    if (rate == 1)
                        value += amount;
                    else
                        value += new BigDecimal(amount * rate / nominal).setScale(2, RoundingMode.HALF_UP).doubleValue();
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (typeTransaction == TransactionType.EXPENSE && value != 0)
            value *= -1.0;
        return value;
    }

    /**
     * Builds the query for getIncomeExpenseBalance: each register row with the latest rate,
     * nominal and cross_rate at or before its period for its account's currency, each defaulting
     * to 1. plan and type are pasted as numbers; the placeholders are begin, end and optionally
     * the category. The document, target-account and category joins are added only with search
     * text, because only that filter uses their aliases.
     */
    private String getSqlTransactionBalance(TransactionKind kind, TransactionType typeTransaction, String filterText, String category_id, HashMap<String, SimpleObject> arrAccounts, HashMap<String, SimpleObject> arrCategories) {
        String joinTransaction = "";
        String filterSql = "";

        String strAccounts = fillFilterByIds(arrAccounts, 2);
        filterSql += strAccounts;

        String strCategories = fillFilterByIds(arrCategories, 3);
        filterSql += strCategories;

        int isPlan;
        if (kind == TransactionKind.TRANSACTION) {
            isPlan = 0;
        } else {
            isPlan = 1;
        }

        if (filterText != null && !filterText.isEmpty()) {
            String escapedText = filterText.replace("'", "''");
            filterSql +=
                    "AND (tr.description like '%" + escapedText + "%'\n" +
                            "OR ac.name like '%" + escapedText + "%'\n" +
                            "OR ac_to.name  like '%" + escapedText + "%'\n" +
                            "OR cat.name  like '%" + escapedText + "%')\n";
            joinTransaction =
                    "INNER JOIN doc_transaction tr\n" +
                            " ON reg_tr.transaction_id = tr._id\n" +
                            "LEFT JOIN ref_Accounts ac_to ON tr.account_to_id = ac_to._id\n" +
                            "LEFT JOIN ref_Categories cat ON tr.category_id = cat._id\n";
        }
        String categories =
                (category_id != null && arrCategories == null ?
                        " and reg_tr.category_id = ?\n" : "\n");
        return "select  coalesce((select f.rate from reg_CurrenciesRate f where reg_tr.period>=f.period and " +
                "ac.currency_id = f.currency_id order by f.period desc limit 1 ),1) as rate," +
                " coalesce((select f.nominal from reg_CurrenciesRate f where reg_tr.period>=f.period and ac.currency_id = f.currency_id " +
                "order by f.period desc limit 1 ),1) as nominal, " +
                "coalesce((select f.cross_rate from reg_CurrenciesRate f where reg_tr.period>=f.period and ac.currency_id = f.currency_id " +
                "order by f.period desc limit 1 ),1) as cross_rate, " +
                "reg_tr.amount " +
                "from reg_Transactions reg_tr inner join ref_Accounts ac on reg_tr.account_id = ac._id\n" +
                joinTransaction +
                " where reg_tr.plan = " + isPlan + " and reg_tr.transaction_type_id = " + typeTransaction.getId() +
                " and reg_tr.period >= ? and reg_tr.period <= ?" + categories + filterSql;
    }

    /**
     * Totals category turnover per category in the main currency for the children of category_id,
     * or for root categories when it is null (parent null or bound ""). Because turnover rows are
     * copied to every ancestor, a group's total already includes its descendants. Returns null
     * without a main currency. The arguments are in SQL order: main currency id for the nominal
     * subquery first, then the two dates, then the parent.
     */
    public Cursor getCategoriesByPeriod(Long beginDate, Long endDate, String category_id, int typeTransaction) {
        if (AppManager.getMainCurrency() == null) return null;
        String[] selectionArgs;
        String categories;
        if (category_id == null) {
            selectionArgs = new String[]{AppManager.getMainCurrency().getId(), String.valueOf(beginDate),
                    String.valueOf(endDate), ""};
            categories = " is null or cat.parent_id =?";
        } else {
            selectionArgs = new String[]{AppManager.getMainCurrency().getId(), String.valueOf(beginDate),
                    String.valueOf(endDate), category_id};
            categories = " = ?";
        }
        // Same rate-column choice as getBalance(Date), based on the main currency's short name.
        String CROSS_RATE = AppManager.getMainCurrency().getShortName().equals("RUB") ? "rate" : "cross_rate";
        String sql = "select cat._id as category_id,\n" +
                "       sum(coalesce((select f." + CROSS_RATE + " from reg_CurrenciesRate f\n" +
                "                 where catTurn.period>=f.period and catTurn.currency_id = f.currency_id\n" +
                "                 order by f.period desc limit 1 ),1)/ " +
                "  coalesce((select f.nominal from reg_CurrenciesRate f " +
                " where catTurn.period>=f.period and catTurn.currency_id = f.currency_id " +
                " and catTurn.currency_id <> ? " +
                " order by f.period desc limit 1 ),1)*\n" +
                "       catTurn.amount) as amount\n" +
                "from ref_Categories cat\n" +
                "     inner join reg_CategoriesTurnover catTurn\n" +
                "          on cat._id = catTurn.category_id\n" +
                "where cat.transaction_type_id = " + typeTransaction + "\n" +
                "      and catTurn.period between ? and ?\n" +
                "      and (cat.parent_id" + categories + ")\n" +
                "group by category_id\n";
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Collects raw turnover rows of leaf categories of a type in a range, moves each period to the
     * start of its day with MyCalendar.getBeginDay and passes period, category, currency and count
     * as keys with amount as the value to rollUp. Leaf categories only, so the ancestor copies of
     * each row are not counted again. count_lines is the category's turnover count over all time,
     * not just the range. Returns an empty table without a main currency.
     */
    public TableValues getAllCategoriesFact(long beginDate, long endDate, TransactionType typeTransaction) {
        TableValues tb = new TableValues();
        if (AppManager.getMainCurrency() != null) {
            String[] selectionArgs = new String[]{String.valueOf(typeTransaction.getId()), String.valueOf(beginDate),
                    String.valueOf(endDate)};

            String sql = "SELECT ct.period, ct.currency_id, ct.category_id, ct.amount,\n" +
                    "(SELECT count(period) FROM reg_CategoriesTurnover WHERE category_id = cat._id) as count_lines \n" +
                    "FROM ref_Categories cat\n" +
                    "INNER JOIN reg_CategoriesTurnover ct\n" +
                    "ON cat._id = ct.category_id\n" +
                    "WHERE cat.transaction_type_id = ?\n" +
                    "AND cat.is_group = 0\n" +
                    "AND period BETWEEN ? AND ?\n";

            Cursor cursor = db.rawQuery(sql, selectionArgs);
            if (cursor != null) {
                Calendar calendarSelected;
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.isAfterLast())
                            break;

                        TableValues.Row row = tb.add();
                        calendarSelected = Calendar.getInstance();
                        calendarSelected.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("period")));
                        MyCalendar.getBeginDay(calendarSelected);
                        row.add("amount", cursor.getDouble(cursor.getColumnIndex("amount")));
                        row.add("period", calendarSelected.getTimeInMillis());
                        row.add("category", cursor.getString(cursor.getColumnIndex("category_id")));
                        row.add("currency", cursor.getString(cursor.getColumnIndex("currency_id")));
                        row.add("count", cursor.getInt(cursor.getColumnIndex("count_lines")));
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            tb.rollUp(new String[]{"period", "category", "currency", "count"}, "amount");
        }

        return tb;
    }

    /**
     * Same day-bucketing as getAllCategoriesFact for one category, with period and currency as
     * keys. Since the filter is on the category's own turnover rows, a group includes the copies
     * made for its descendants.
     */
    public TableValues getCategoryFact(long beginDate, long endDate, String category, TransactionType typeTransaction) {
        TableValues tb = new TableValues();
        if (AppManager.getMainCurrency() != null) {
            String[] selectionArgs = new String[]{String.valueOf(typeTransaction.getId()), category,
                    String.valueOf(beginDate), String.valueOf(endDate)};

            String sql = "SELECT ct.period, ct.currency_id, ct.category_id, ct.amount\n" +
                    "FROM ref_Categories cat\n" +
                    "INNER JOIN reg_CategoriesTurnover ct\n" +
                    "ON cat._id = ct.category_id\n" +
                    "WHERE cat.transaction_type_id = ? AND\n" +
                    "cat._id = ?\n" +
                    "AND period BETWEEN ? AND ?\n";

            Cursor cursor = db.rawQuery(sql, selectionArgs);
            if (cursor != null) {
                Calendar calendarSelected;
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.isAfterLast())
                            break;

                        TableValues.Row row = tb.add();
                        calendarSelected = Calendar.getInstance();
                        calendarSelected.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("period")));
                        MyCalendar.getBeginDay(calendarSelected);
                        row.add("amount", cursor.getDouble(cursor.getColumnIndex("amount")));
                        row.add("period", calendarSelected.getTimeInMillis());
                        row.add("currency", cursor.getString(cursor.getColumnIndex("currency_id")));
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            tb.rollUp(new String[]{"period", "currency"}, "amount");
        }

        return tb;
    }

    /**
     * Removes turnover rows whose transaction no longer exists in doc_transaction; the query
     * groups them by transaction id and each id is deleted in one shared transaction.
     */
    public void deleteOldRecords() {
        Cursor cursor = db.rawQuery("select transaction_id\n" +
                "from [reg_CategoriesTurnover] left join [doc_transaction]\n" +
                "on transaction_id = _id\n" +
                "where _id is null\n" +
                "group by transaction_id\n", null);
        if (cursor.getCount() > 0) {
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            mSQLlite.beginTransaction();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String idTransaction = cursor.getString(cursor.getColumnIndex("transaction_id"));
                        mSQLlite.delete("reg_CategoriesTurnover", "transaction_id = ? ", new String[]{idTransaction});
                    } while (cursor.moveToNext());
                }
                mSQLlite.setTransactionSuccessful();
            } finally {
                mSQLlite.endTransaction();
            }
        }
        cursor.close();

    }

    /**
     * Turns due planned automatic transactions into actual ones: every planned row with auto set
     * and a date up to now is reloaded, its flags cleared and saved with save(true). Returns true
     * when at least one was processed.
     */
    public boolean InsertRecords() {
        Date nowDate = new Date();
        boolean result = false;
        String sql = "select * from doc_transaction where plan = 1 and auto = 1 and date_transaction<=" + String.valueOf(nowDate.getTime());
        Cursor cursor = db.rawQuery(sql, null);
        TransactionCursor cursorTransaction = new TransactionCursor(cursor);

        if (cursorTransaction.moveToFirst()) {
            result = true;
            do {
                Transaction transaction = cursorTransaction.getTransaction();
                transaction.setAuto(false);
                transaction.setPlan(false);
                transaction.save(true);
            }while (cursorTransaction.moveToNext());
        }
        cursorTransaction.close();
        return result;
    }


    /**
     * Reads a backup row by file name; _id holds the remote file id and deleted = 1 marks it
     * deleted. Returns null when no row exists.
     */
    public BackUp getBackup(String fileName) {
        SQLiteDatabase mSQLlite = this.getReadableDatabase();
        String sql = "select name, _id, deleted from reg_FilesBackup where name = ?";
        Cursor cursor = mSQLlite.rawQuery(sql, new String[]{fileName});
        cursor.moveToFirst();
        BackUp result = null;
        if (!(cursor.isBeforeFirst() || cursor.isAfterLast())) {
            result = new BackUp();
            result.setName(cursor.getString(cursor.getColumnIndex("name")));
            result.setDriveId(cursor.getString(cursor.getColumnIndex("_id")));
            if (cursor.getInt(cursor.getColumnIndex("deleted")) == 1)
                result.setDeleted();
        }
        cursor.close();
        return result;
    }

    /**
     * A null remote id is stored as ""; because name replaces on conflict, adding an existing name
     * overwrites its row.
     */
    public void addBackUp(String fileName, String idFile) {
        ContentValues values = new ContentValues();
        values.put("name", fileName);
        if (idFile == null)
            idFile = "";
        values.put("_id", idFile);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.insert("reg_FilesBackup", null, values);
    }

    /**
     * Without a remote id only the name matches; with one, a row matching either the id or the
     * name is removed.
     */
    public void deleteBackUp(String fileName, String idFile) {
        String[] args;
        String queryStr;
        if (idFile == null) {
            queryStr = "name = ?";
            args = new String[]{fileName};
        } else {
            queryStr = "_id = ? or name = ?";
            args = new String[]{idFile, fileName};
        }
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.delete("reg_FilesBackup", queryStr, args);
    }

    /**
     * Marks the row with this name as deleted and rewrites its name and id; returns false when no
     * row had that name.
     */
    public boolean setBackUpDeleted(String fileName, String idFile) {
        ContentValues values = new ContentValues();
        values.put("name", fileName);
        if (idFile == null)
            idFile = "";
        values.put("_id", idFile);
        values.put("deleted", 1);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();

        return mSQLlite.update("reg_FilesBackup", values, "name= ? ", new String[]{fileName}) > 0;
    }

    /**
     * True when no debt uses the agent; the count comes from the full cursor.
     */
    public boolean noRefsOnAgent(Agent object) {
        String sql = "SELECT * \n" +
                "FROM doc_Debt\n" +
                "WHERE agent_id = ?";

        Cursor cursor = db.rawQuery(sql, new String[]{object.getId()});
        boolean value = true;
        if (cursor != null && cursor.getCount() != 0)
            value = false;
        if (cursor != null)
            cursor.close();
        return value;
    }

    /**
     * Sums register amounts of one record type (receipt or expense) in an inclusive range without
     * currency conversion. Without an account map the single account idObject is used, quoted with
     * sqlEscapeString; with a map the map's filter replaces it. Expense sums are negated so they
     * come back positive; for example rows -20 and -30 return 50.
     */
    public double getTurnover(String idObject, long beginDate, long endDate, RecordsType recordsType, String filterText,
                              TransactionKind kind, HashMap<String, SimpleObject> arrAccounts, HashMap<String, SimpleObject> arrCategories) {

        String filterSql = "";

        String strAccounts = fillFilterByIds(arrAccounts, 2);
        filterSql += strAccounts;

        String strCategories = fillFilterByIds(arrCategories, 3);
        filterSql += strCategories;

        int isPlan;
        if (kind == TransactionKind.TRANSACTION) {
            isPlan = 0;
        } else {
            isPlan = 1;
        }

        if (filterText != null && !filterText.isEmpty()) {
            String escapedText = filterText.replace("'", "''");
            filterSql +=
                    "AND (tr.description like '%" + escapedText + "%'\n" +
                            "OR ac.name like '%" + escapedText + "%'\n" +
                            "OR ac_to.name  like '%" + escapedText + "%'\n" +
                            "OR cat.name  like '%" + escapedText + "%')\n";
        }

        // The joins are always present here because the text filter may use the ac, ac_to and cat
        // aliases.
        String sql = "SELECT SUM(reg_tr.amount) as amount\n" +
                "FROM reg_Transactions reg_tr\n" +
                "INNER JOIN doc_transaction tr\n" +
                " ON reg_tr.transaction_id = tr._id\n" +
                "LEFT JOIN ref_Accounts ac ON tr.account_id = ac._id\n" +
                "LEFT JOIN ref_Accounts ac_to ON tr.account_to_id = ac_to._id\n" +
                "LEFT JOIN ref_Categories cat ON tr.category_id = cat._id\n" +
                "WHERE reg_tr.plan = " + isPlan + " and reg_tr.type_id = ?\n" +
                (arrAccounts == null ? "AND reg_tr.account_id = " + DatabaseUtils.sqlEscapeString(idObject) + "\n" : "") +
                "AND reg_tr.period BETWEEN ? AND ?\n" + filterSql;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(recordsType.getId()), String.valueOf(beginDate), String.valueOf(endDate)});
        double value = 0;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getDouble(cursor.getColumnIndex("amount"));
            if (recordsType.equals(RecordsType.EXPENSE) && value != 0)
                value = -1 * value;
        }
        if (cursor != null)
            cursor.close();
        return value;
    }

    /**
     * Latest rate date in reg_CurrenciesRate, ignoring rows of the main currency when one is set.
     */
    public long getMaxCurrencyDate() {
        long value = 0;
        String sql = "SELECT MAX(period) as period FROM reg_CurrenciesRate";
        if (AppManager.getMainCurrency() != null)
            sql += " where currency_id!=" + DatabaseUtils.sqlEscapeString(AppManager.getMainCurrency().getId());
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getLong(cursor.getColumnIndex("period"));
        }
        if (cursor != null)
            cursor.close();
        return value;
    }

    /**
     * Returns the earliest date_transaction in the transaction table.
     */
    public long getMinCurrencyDate() {
        long value = 0;
        String sql = "SELECT MIN(date_transaction) as period FROM doc_Transaction";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getLong(cursor.getColumnIndex("period"));
        }
        if (cursor != null)
            cursor.close();
        return value;
    }


    /**
     * Same column rules as fillTransaction for type, accounts, category, currency and amounts,
     * plus the template name; no date, flags or SMS text are written.
     */
    private ContentValues fillTemplate(Template template) {
        ContentValues values = new ContentValues();

        values.put("_id", template.getId());

        if (template.getCurrency() == null)
            values.put("currency_id", "");
        else
            values.put("currency_id", template.getCurrency().getId());
        values.put("transaction_type_id", template.getTransactionType().getId());
        if (template.getTransactionType() == TransactionType.MONEY_TRANSFER) {
            values.put("account_to_id", template.getAccountTo().getId());
            values.put("amount_to", template.getAmountTo());
        } else if (template.getTransactionType() == TransactionType.BALANCE_ADJUSTMENT
                || template.getTransactionType() == TransactionType.OPENING_BALANCE) {

        } else {
            values.put("category_id", template.getCategory().getId());
        }
        if (template.getCurrency() != null)
            values.put("amount_to", template.getAmountTo());
        if (template.getDescription() == null)
            values.put("description", "");
        else
            values.put("description", template.getDescription());
        values.put("name", template.getName());
        if (template.getAccount() != null)
            values.put("account_id", template.getAccount().getId());
        values.put("amount", template.getAmount());

        return values;
    }

    /**
     * Lists templates, optionally of one type (0 means all), sorted by a display name: the
     * template's own name, else its category's name, else its account's name, else "". An unnamed
     * template with a category therefore sorts under the category name.
     */
    public TemplateCursor queryTemplates(int transactionType) {
        String sql = "SELECT \n" +
                "t.*, \n" +
                "CASE \n" +
                "WHEN NOT t.name is null then t.name \n" +
                "WHEN NOT c.name is null then c.name\n" +
                "WHEN NOT a.name is null then a.name\n" +
                "else '' end as name_sort \n" +
                "FROM doc_template t\n" +
                "LEFT JOIN ref_Categories c\n" +
                "ON category_id = c._id\n" +
                "LEFT JOIN ref_Accounts a\n" +
                "ON account_id = a._id\n" +
                (transactionType != 0 ? "WHERE t.transaction_type_id = " + transactionType + "\n" : "") +
                "ORDER BY name_sort\n" +
                "\n";
        Cursor transactionCursor = db.rawQuery(sql, null);
        TemplateCursor cursor = new TemplateCursor(transactionCursor);
        return cursor;
    }

    public void insertTemplate(Template template) {
        ContentValues values = fillTemplate(template);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {

            mSQLlite.insert("doc_template", null, values);
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    public void updateTemplate(Template template) {
        ContentValues values = fillTemplate(template);
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            mSQLlite.update("doc_template", values, "_id= ? ", new String[]{template.getId()});
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    public void deleteTemplate(Template template) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {
            mSQLlite.delete("doc_template", "_id= ? ", new String[]{template.getId()});
            mSQLlite.setTransactionSuccessful();
        } finally {
            mSQLlite.endTransaction();
        }
    }


    /**
     * Looks up one template by id; the caller positions and closes the cursor.
     */
    public TemplateCursor queryTemplate(String templateId) {
        Cursor cursor = db.query("doc_template", null, "_id = ?",
                new String[]{templateId}, null, null, null, "1");
        return new TemplateCursor(cursor);
    }

    public String getDbPath() {
        return dbPath;
    }

    /**
     * Queues an object for remote removal with transactions_type 0. It does not delete earlier
     * queue rows for the id, so a pending change row for the same object can stay alongside.
     */
    public void removeObjectFB(ObjectFBType objectInFBType, String id) {
        ContentValues values = new ContentValues();
        Date period = new Date();
        values.put("period", period.getTime());
        values.put("_id", id);
        values.put("type_object", objectInFBType.getId());
        values.put("transactions_type", 0);
        try {
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            mSQLlite.insert("ObjectsFB", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an object as changed (1) or as not changed (2); any earlier queue row for the id is
     * deleted first, including a pending removal, so only the latest state stays queued.
     */
    public void addObjectFB(ObjectFBType objectInFBType, String id, boolean isChanged) {
        ContentValues values = new ContentValues();
        Date period = new Date();
        values.put("period", period.getTime());
        values.put("_id", id);
        values.put("type_object", objectInFBType.getId());
        values.put("transactions_type", (isChanged ? 1 : 2));
        try {
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            mSQLlite.delete("ObjectsFB",
                    "_id = ?", new String[]{id});
            mSQLlite.insert("ObjectsFB", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes pending removals oldest first. For each row, when background data is allowed and a
     * network is active, it removes the object under the user's versioned node, records the id
     * with its type id in the removal list, clears it from the changed list and deletes the queue
     * row. Without a network the loop stops and the rows handled so far are committed. An
     * exception rolls back the local deletions, so those rows stay queued for the next run.
     */
    public void removeObjectsFromFB() {
        Cursor cursor = db.rawQuery(
                "SELECT * FROM [ObjectsFB] WHERE transactions_type = 0 ORDER BY period",
                null);
        if (cursor.moveToFirst()) {
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            boolean isNetworkAvailable;
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);


            mSQLlite.beginTransaction();
            try {
                boolean next;
                do {
                    String idCard = cursor.getString(cursor.getColumnIndex("_id"));
                    ObjectFBType type = ObjectFBType.getType(cursor.getInt(cursor.getColumnIndex("type_object")));
                    // Connectivity is checked again for every row, so a lost connection stops
                    // processing part-way.
                    isNetworkAvailable = cm.getBackgroundDataSetting() && cm.getActiveNetworkInfo() != null;
                    if (isNetworkAvailable) {
                        FB.getInstance().getUserRef().child(FB.getInstance().getNumVersion()).child(type.getName()).child(idCard).removeValue();
                        FB.getInstance().getRemoveObjectRef().child(idCard).setValue(type.getId());
                        FB.getInstance().getChangedObjectsRef().child(idCard).removeValue();
                        mSQLlite.delete("ObjectsFB",
                                "_id = ?", new String[]{idCard});
                        next = cursor.moveToNext();

                    } else {
                        next = false;
                    }
                } while (next);
                mSQLlite.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mSQLlite.endTransaction();
            }
        }
        cursor.close();
    }

    /**
     * Pushes queued changes oldest first, under the same connectivity check as
     * removeObjectsFromFB. Each row's object is loaded by its type and, when found, sent through
     * its own send method; its id is taken off the remote removal list and the queue row is
     * deleted. Rows whose object cannot be loaded stay queued and processing moves to the next
     * row.
     */
    public void sendObjectsToFB() {
        Cursor cursor = db.rawQuery(
                "SELECT * FROM [ObjectsFB] WHERE transactions_type <> 0 ORDER BY period",
                null);
        if (cursor.moveToFirst()) {
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            boolean isNetworkAvailable;
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            mSQLlite.beginTransaction();
            try {
                boolean next;
                do {
                    String idCard = cursor.getString(cursor.getColumnIndex("_id"));
                    ObjectFBType type = ObjectFBType.getType(cursor.getInt(cursor.getColumnIndex("type_object")));
                    isNetworkAvailable = cm.getBackgroundDataSetting() && cm.getActiveNetworkInfo() != null;
                    if (isNetworkAvailable) {
                        Synchronize item = null;

                        // Types not listed here leave item null, so their rows stay in the queue.
                        switch (type) {
                            case ACCOUNT:
                                item = AppManager.get().getAccount(idCard);
                                break;
                            case CATEGORY:
                                item = AppManager.get().getCategory(idCard);
                                break;
                            case CURRENCY:
                                item = AppManager.get().getCurrency(idCard, new Date());
                                break;
                            case AGENT:
                                item = AppManager.get().getAgent(idCard);
                                break;
                            case TRANSACTION:
                                item = AppManager.get().getTransaction(idCard);
                                break;
                            case LIMIT:
                                item = AppManager.get().getLimit(idCard);
                                break;
                            case BUDGET:
                                item = AppManager.get().getBudget(idCard);
                                break;
                            case DEBT:
                                item = AppManager.get().getDebt(idCard);
                                break;
                            case RECORD_DEBT:
                                item = AppManager.get().getRecordDebt(idCard);
                                break;
                            case GOAL:
                                item = AppManager.get().getGoal(idCard);
                                break;
                        }
                        if (item != null) {
                            item.send();
                            FB.getInstance().getRemoveObjectRef().child(idCard).removeValue();
                            mSQLlite.delete("ObjectsFB",
                                    "_id = ?", new String[]{idCard});
                        }
                        next = cursor.moveToNext();

                    } else {
                        next = false;
                    }
                } while (next);
                mSQLlite.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mSQLlite.endTransaction();
            }
        }
        cursor.close();
    }

    /**
     * Empties the user data tables in one transaction and resets the update_currency setting to
     * "false". Templates, backup rows, SMS tables and syncObjects are not in the list and keep
     * their rows.
     */
    public void clearAllTables() {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        mSQLlite.beginTransaction();
        try {

            mSQLlite.delete("doc_Budget", "", null);
            mSQLlite.delete("doc_Debt", "", null);
            mSQLlite.delete("doc_last_transaction", "", null);
            mSQLlite.delete("doc_transaction", "", null);
            mSQLlite.delete("ObjectsFB", "", null);
            mSQLlite.delete("ref_Accounts", "", null);
            mSQLlite.delete("ref_Agent", "", null);
            mSQLlite.delete("ref_Categories", "", null);
            mSQLlite.delete("reg_CategoriesPlanTurnover", "", null);
            mSQLlite.delete("reg_CategoriesTurnover", "", null);
            mSQLlite.delete("reg_CurrenciesRate", "", null);
            mSQLlite.delete("reg_Limits", "", null);
            mSQLlite.delete("reg_planTransaction", "", null);
            mSQLlite.delete("reg_Records_debt", "", null);
            mSQLlite.delete("doc_Goal", "", null);
            mSQLlite.delete("reg_Transactions", "", null);
            DbConstants.setValue("update_currency", "false");
            mSQLlite.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            mSQLlite.endTransaction();
        }
    }

    /**
     * Stores the sync period for an id, deleting any earlier row first so exactly one row per id
     * remains; failures are printed and logged with the id.
     */
    public void addSyncObject(String id, long period) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("period", period);
        try {
            SQLiteDatabase mSQLlite = this.getWritableDatabase();
            mSQLlite.delete("syncObjects",
                    "_id = ?", new String[]{id});
            mSQLlite.insert("syncObjects", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.log("Не удалось отправить в базу данных id = " + id);
        }
    }

    /**
     * Creates one budget per category from planned transactions in the range whose
     * transaction_type_id is at most 2. The query sums per category and account currency. The
     * first currency row of a category becomes the budget currency; further rows of the same
     * category are converted to it with today's rate and added. Example: 100 in one currency and
     * 50 in another for the same category give 100 plus the converted 50. A budget is saved
     * whenever the category changes, and once more for the last category.
     */
    public void createBudgetsByPlannedTransaction(long date_begin, long date_end, TypeOfPeriod typeOfPeriod) {
        String sql = "select \n" +
                "tr.category_id,\n" +
                "ac.currency_id, \n" +
                "sum(tr.amount) as amount\n" +
                "from doc_transaction tr\n" +
                "inner join ref_Accounts ac\n" +
                "on tr.account_id = ac._id\n" +
                "where tr.plan = 1 and tr.transaction_type_id <=2\n" +
                "and tr.date_transaction between " + date_begin + " and " + date_end +
                "\ngroup by tr.category_id, ac.currency_id\n" +
                "order by tr.category_id, tr.amount desc ";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            double amountTotal = 0;
            String prevCategory = "";
            String prevCurrency = "";
            if (cursor.moveToFirst()) {
                do {
                    String currency = cursor.getString(cursor.getColumnIndex("currency_id"));
                    String category_id = cursor.getString(cursor.getColumnIndex("category_id"));
                    double amount = cursor.getDouble(cursor.getColumnIndex("amount"));

                    // prevCategory starts as "", so the first row only initializes the running
                    // values instead of saving.
                    if (!category_id.equals(prevCategory) && !prevCategory.isEmpty()) {
                        saveBudget(date_begin, date_end, typeOfPeriod, prevCategory, prevCurrency, amountTotal);
                    } else if (category_id.equals(prevCategory)) {
                        amount = CurrencyUtils.recalculationFromCurrencyToCurrency(new Date(), currency, prevCurrency, amount);
                        amountTotal += amount;
                        // In a do-while, continue jumps to the moveToNext condition, so a
                        // converted row is added without replacing prevCategory or prevCurrency.
                        continue;
                    }

                    prevCategory = category_id;
                    amountTotal = amount;
                    prevCurrency = currency;
                }
                while (cursor.moveToNext());

                if (!prevCategory.isEmpty()) {
                    saveBudget(date_begin, date_end, typeOfPeriod, prevCategory, prevCurrency, amountTotal);
                }
            }
            cursor.close();
        }
    }

    /**
     * Builds a single-period budget (count 1) for the category and range and replaces any budget
     * whose begin or end lies in that range, queuing their removal. The insert runs without its
     * own transaction and the new budget is not queued for sync.
     */
    private void saveBudget(long date_begin, long date_end, TypeOfPeriod typeOfPeriod, String category, String currency, double amountTotal) {
        SQLiteDatabase mSQLlite = this.getWritableDatabase();
        Budget item = new Budget(true);
        item.setCategory(getCategory(category));
        item.setCurrency(DbCurrency.getItemById(currency, new Date()));
        item.setAmount(amountTotal);
        item.setCountPeriod(1);
        item.setTypeOfPeriod(typeOfPeriod);
        Calendar date_cal = Calendar.getInstance();
        date_cal.setTimeInMillis(date_begin);
        item.setBeginDate(date_cal);
        date_cal = Calendar.getInstance();
        date_cal.setTimeInMillis(date_end);
        item.setEndDate(date_cal);

        deleteBudgetsInPeriod(mSQLlite, item, true);
        insertBudget(mSQLlite, item);
    }

    /**
     * Supplies the first part of a WHERE clause ending in "and " (or nothing when typeTransaction
     * is 0), which getSimpleObjects completes with the parent condition.
     */
    public ArrayList<SimpleObject> getSimpleCategories(SimpleObject parent, int typeTransaction, HashMap<String, SimpleObject> arr, String id) {
        return getSimpleObjects("select \n" +
                "_id,\n" +
                "name,\n" +
                "is_group,\n" +
                "image\n" +
                "from \n" +
                "ref_Categories\n" +
                "where " + (typeTransaction == 0 ? "" : "transaction_type_id = " + typeTransaction + " and "), parent, arr, id);
    }

    /**
     * fillAccount stores "" for accounts without a debt, which is what debt_id = '' matches, so
     * debt accounts stay out of the filter tree.
     */
    public ArrayList<SimpleObject> getSimpleAccounts(SimpleObject parent, HashMap<String, SimpleObject> arr, String id) {
        return getSimpleObjects("select \n" +
                "_id,\n" +
                "name,\n" +
                "is_group,\n" +
                "image\n" +
                "from \n" +
                "ref_Accounts\n" +
                "where debt_id = '' and ", parent, arr, id);
    }

    /**
     * Builds one level of a filter tree and recurses into groups. arr caches items by id across
     * calls: a known item keeps its checked state and is only re-parented, with its children
     * rebuilt if it is a group; an unknown item is created, checked when id is null or equals its
     * id, and SimpleObjectFragment.updateParentStatus is called for its parent. Roots are rows
     * whose parent_id is "". Example: with id null every new item is checked; with id x only x is.
     */
    private ArrayList<SimpleObject> getSimpleObjects(String sql, SimpleObject parent, HashMap<String, SimpleObject> arr, String id) {
        String query = sql + "parent_id = ? \n" +
                "order by name";
        ArrayList<SimpleObject> result = new ArrayList<>();

        SimpleObject item;
        String idParent;
        Cursor cursor = db.rawQuery(query, new String[]{parent == null ? "" : parent.getId()});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    idParent = cursor.getString(cursor.getColumnIndex("_id"));
                    if (arr.containsKey(idParent)) {
                        item = arr.get(idParent);
                        item.setParent(parent);
                        if (item.isGroup()) {
                            item.setChildren(getSimpleObjects(sql, item, arr, id));
                        }
                    } else {
                        item = new SimpleObject();
                        item.setParent(parent);
                        item.setId(idParent);
                        item.setName(cursor.getString(cursor.getColumnIndex("name")));
                        item.setImage(cursor.getString(cursor.getColumnIndex("image")));
                        if (cursor.getInt(cursor.getColumnIndex("is_group")) == 1) {
                            item.setGroup(true);
                            item.setChildren(getSimpleObjects(sql, item, arr, id));
                        }
                        // The empty statement means nothing happens when a specific id was
                        // requested and this row is not it.
                        if (id != null && !idParent.equals(id))
                            ;
                        else {
                            item.setChecked(true);
                            SimpleObjectFragment.updateParentStatus(true, item.getParent());
                        }
                        arr.put(idParent, item);
                    }
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * True when syncObjects holds this id with exactly this period.
     */
    public boolean timeMatchObject(String id, long periodObject) {
        boolean result;
        Cursor cursor = db.rawQuery("select period from syncObjects where _id = ? and period = ?",
                new String[]{
                        id, String.valueOf(periodObject)
                });

        result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Exposes the database file name to other classes.
     */
    public static String getDBNAME() {
        return DBNAME;
    }

}
