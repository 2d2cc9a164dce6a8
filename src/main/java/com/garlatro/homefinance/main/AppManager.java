/*
 * Acts as a process-wide facade over the app's storage. One lazily built instance owns a DbHelper
 * kept in a static field, and most methods forward reads and writes to it or to DbCurrency. Save
 * methods choose insert or update from isNew. Delete methods for categories, accounts and debts
 * first handle dependent rows, and they fall back to a deleted flag when references remain. It
 * also sets premium flags from a fixed date or stored preferences, and restores a zipped database
 * backup by closing and rebuilding the helper. For Firebase sync, it checks credentials, network
 * and subscription before sending queued objects.
 */
package com.garlatro.homefinance.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.database.DbHelper;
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
import com.garlatro.homefinance.main.database.wrappers.RecordDebtCursor;
import com.garlatro.homefinance.main.database.wrappers.TemplateCursor;
import com.garlatro.homefinance.main.database.wrappers.TransactionCursor;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.RecordsType;
import com.garlatro.homefinance.main.enums.TransactionKind;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy.SimpleObject;
import com.garlatro.homefinance.main.interfaces.Item;
import com.garlatro.homefinance.main.objects.BackUp;
import com.garlatro.homefinance.main.objects.CurrencyRate;
import com.garlatro.homefinance.main.objects.FileBackup;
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
import com.garlatro.homefinance.main.utils.FBPack.AccountFB;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.permissions.Subscriptions;
import com.garlatro.homefinance.main.utils.tables.TableValues;
import com.garlatro.homefinance.main.utils.works.UploadRatesWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Static methods use the static mHelper and mMainCurrency directly and never call get(). So get()
 * must have run at least once before any of them, or mHelper is still null.
 */
public class AppManager {

    /**
     * Application context captured once at construction; used for building file paths, intents and
     * the analytics instance.
     */
    private final AppContext mAppContext;

    /**
     * The single shared instance returned by get(); it is replaced whenever get() finds it or
     * mHelper null.
     */
    private static AppManager sMMoneyLab;

    public static DbHelper getDbHelper() {
        return mHelper;
    }

    /**
     * Static so that the static save and delete methods can reach it. restoreBackUp reassigns it,
     * so callers should not cache the helper returned by getDbHelper() across a restore.
     */
    private static DbHelper mHelper;

    /**
     * Cached main currency, read from DbConstants at construction and after a restore, and
     * overwritten by setMainCurrency. It can be null if both reads in the constructor fail on
     * first construction.
     */
    private static Currency mMainCurrency;

    private final Subscriptions mSubscriptions;

    private boolean mIsTablet;

    private final FirebaseAnalytics mFirebaseAnalytics;

    private boolean mIsHasLoginPassword;

    /**
     * Rebuilds the instance when either the instance or the static helper is null. Each rebuild
     * reruns the whole constructor, including scheduling the rate workers.
     */
    public static AppManager get() {
        if ((sMMoneyLab == null)||(mHelper == null)) {
            sMMoneyLab = new AppManager();
        }
        return sMMoneyLab;
    }

    /**
     * Construction order matters: the helper must exist before the main currency is read, since
     * DbConstants reads through the database.
     */
    private AppManager() {
        mAppContext = AppContext.get();
        mHelper = new DbHelper(mAppContext, true);
        mSubscriptions = new Subscriptions();

        // If the first read of the main currency throws, createDB(false) is called and the read is
        // retried once. If the retry also throws, the static field keeps its earlier value.
        try {
            mMainCurrency = DbConstants.getMainCurrency();
        } catch (Exception e) {
            mHelper.createDB(false);
            try {
                mMainCurrency = DbConstants.getMainCurrency();
            } catch (Exception e1) {
                // main currency stays unset
            }
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mAppContext);

        // Both the periodic and the one-time rate upload jobs are requested on every construction,
        // not only on first launch.
        UploadRatesWorker.startPeriodicWork();
        UploadRatesWorker.startOneTimeWork();

    }

    /**
     * Currently identical to isAction(). It is true only while the present moment is before
     * getBenefitDate().
     */
    public static boolean isTest() {
        return isAction();
    }

    public static boolean isAction() {
        Date dt = new Date();
        return dt.before(getBenefitDate());
    }

    /**
     * Builds a fixed moment in the default time zone. Calendar months are zero-based, so the month
     * argument is one less than the calendar month. set() does not clear MILLISECOND, so the
     * result carries the current millisecond value.
     */
    public static Date getBenefitDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, 6, 1, 0, 0, 0);
        Date dt = calendar.getTime();
        return dt;
    }

    /**
     * Insert or update is chosen from isNew(). The category-check flag is passed only on insert,
     * and updateTransaction ignores it.
     */
    public static void saveTransaction(Transaction pTransaction, boolean pIsCheckCategory) {
        if (pTransaction.isNew()) {
            mHelper.insertTransaction(pTransaction, pIsCheckCategory);
        } else {
            mHelper.updateTransaction(pTransaction);
        }
    }

    public static void deleteTransaction(Transaction pTransaction) {
        mHelper.deleteTransaction(pTransaction);
    }

    public static void saveTemplate(Template pTemplate) {
        if (pTemplate.isNew()) {
            mHelper.insertTemplate(pTemplate);
        } else {
            mHelper.updateTemplate(pTemplate);
        }
    }

    public static void deleteTemplate(Template pTemplate) {
        mHelper.deleteTemplate(pTemplate);
    }

    public static void deleteLimit(Limit pLimit) {
        mHelper.deleteLimit(pLimit);
    }

    public static void deleteBudget(Budget pBudget) {
        mHelper.deleteBudget(pBudget);
    }

    /**
     * The flag reaches only updateCategory; new categories are inserted without it.
     */
    public static void saveCategory(Category pCategory, boolean pIsCheckCurrentCategory) {
        if (pCategory.isNew()) {
            mHelper.insertCategory(pCategory);
        } else {
            mHelper.updateCategory(pCategory, pIsCheckCurrentCategory);
        }
    }

    public static void saveLimit(Limit pLimit) {
        if (pLimit.isNew()) {
            mHelper.insertLimit(pLimit);
        } else {
            mHelper.updateLimit(pLimit);
        }
    }

    public static void saveGoal(Goal pGoal) {
        if (pGoal.isNew()) {
            mHelper.insertGoal(pGoal);
        } else {
            mHelper.updateGoal(pGoal);
        }
    }

    public static void saveAgent(Agent pAgent) {
        if (pAgent.isNew()) {
            mHelper.insertAgent(pAgent);
        } else {
            mHelper.updateAgent(pAgent);
        }
    }

    /**
     * Unlike the other save methods, there is no isNew() branch here: every call goes to
     * insertBudgets, with pIsSingle passed through.
     */
    public static void saveBudget(Budget pBudget, boolean pIsSingle) {
        mHelper.insertBudgets(pBudget, pIsSingle);
    }

    public static void saveRecordDebt(RecordDebt pRecordDebt) {
        if (pRecordDebt.isNew()) {
            mHelper.insertRecordDebt(pRecordDebt);
        } else {
            mHelper.updateRecordDebt(pRecordDebt);
        }
    }

    public static void saveDebt(Debt pDebt) {
        if (pDebt.isNew()) {
            mHelper.insertDebt(pDebt);
        } else {
            mHelper.updateDebt(pDebt);
        }
    }

    /**
     * For a Debt, three steps run before the generic delete: its debt records are removed, then
     * the transactions of its linked account, then that account. Other item types go straight to
     * mHelper.deleteItem.
     */
    public static void deleteItem(Item pItem) {
        if (pItem instanceof Debt) {
            Debt debt = ((Debt) pItem);
            // The count check guards the do-while, which would otherwise call getRecordDebt on an
            // empty cursor before moveToNext ever reports the end.
            RecordDebtCursor cursor = get().getRecordsDebt(debt);
            if ((cursor != null)&&(cursor.getCount() != 0)) {
                cursor.moveToFirst();
                do {
                    cursor.getRecordDebt().delete();
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            Account account = debt.getAccount();
            if (account != null) {
                // The transaction query is bounded by a window from 20 years before to 20 years
                // after the current time, with an empty filter string. Only transactions dated
                // inside it are returned for deletion.
                Calendar calendar1 = Calendar.getInstance();
                calendar1.add(Calendar.YEAR, -20);
                Calendar calendar2 = Calendar.getInstance();
                calendar2.add(Calendar.YEAR, 20);
                TransactionCursor cursor1 = get().getTransactions(calendar1, calendar2, account, "", TransactionKind.TRANSACTION);
                if ((cursor1 != null)&&(cursor1.getCount() != 0)) {
                    cursor1.moveToFirst();
                    do {
                        cursor1.getTransaction().delete();
                    } while (cursor1.moveToNext());
                }
                if (cursor1 != null) {
                    cursor1.close();
                }
                // The account is deleted only after its transactions, so the account's own delete
                // runs once no transactions in that window reference it.
                account.delete();
            }
        }

        mHelper.deleteItem(pItem);
    }

    public static void saveAccount(Account pAccount) {
        if (pAccount.isNew()) {
            mHelper.insertAccount(pAccount);
        } else {
            mHelper.updateAccount(pAccount);
        }
    }

    public static void saveCurrency(Currency pCurrency) {
        if (pCurrency.isNew()) {
            DbCurrency.insertCurrency(pCurrency);
        } else {
            DbCurrency.updateCurrency(pCurrency);
        }
    }

    public static Currency getMainCurrency() {
        return mMainCurrency;
    }

    /**
     * Updates the cached field first, then marks the currency as main. A currency that was not a
     * favorite is made one and saved before the main choice is persisted in DbConstants.
     */
    public static void setMainCurrency(Currency pMainCurrency) {
        AppManager.mMainCurrency = pMainCurrency;
        pMainCurrency.setMainCurrency();
        if (!pMainCurrency.isFavorite()) {
            pMainCurrency.setFavorite(true);
            pMainCurrency.save(true);
        }
        DbConstants.setMainCurrency(pMainCurrency);
    }

    /**
     * Gives a 20 ms pulse unless the pref_key_disable_vibrate preference is true. A missing
     * vibrator service is skipped silently.
     */
    public static void vibrate() {
        if (!PreferenceManager.getDefaultSharedPreferences(AppContext.get()).getBoolean("pref_key_disable_vibrate", false)) {
            Vibrator v = (Vibrator) AppContext.get().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(20);
            }
        }
    }

    /**
     * A category that checkReferencesOnCategory reports as referenced is only flagged deleted and
     * updated. Otherwise its children are deleted first, including hidden ones since the
     * show-hidden argument is true.
     */
    public static void deleteCategory(Category pCategory) {
        if (mHelper.checkReferencesOnCategory(pCategory)) {
            pCategory.setDeleted(true);
            mHelper.updateCategory(pCategory, false);
        } else {
            if (pCategory.isHasChild()) {
                CategoryCursor cursor = mHelper.queryCategoriesByParent(pCategory.getId(), true, 0, false, false);
                while (cursor.moveToNext()) {
                    cursor.getCategory().delete();
                }
                cursor.close();
            }
            // Rechecked after the child loop because some children may have been flagged rather
            // than removed. In that case the parent is also only flagged, so the flagged children
            // keep their parent; otherwise it is removed outright.
            if (mHelper.checkCategoryHasChild(pCategory)) {
                pCategory.setDeleted(true);
                mHelper.updateCategory(pCategory, false);
            } else {
                mHelper.deleteCategory(pCategory);
            }
        }
    }

    /**
     * Recurses depth first through child categories, so budgets of the deepest children in the
     * date range are removed before those of their parents. Both branches end with the same
     * deleteBudgets call on the category itself.
     */
    public static void deleteBudgets(Category pCategory, Calendar pFromDate, Calendar pToDate) {
        if (pCategory.isHasChild()) {
            CategoryCursor cursor = mHelper.queryCategoriesByParent(pCategory.getId(), true, 0, false, false);
            while (cursor.moveToNext()) {
                deleteBudgets(cursor.getCategory(), pFromDate, pToDate);
            }
            cursor.close();
            mHelper.deleteBudgets(pCategory, pFromDate, pToDate);
        } else {
            mHelper.deleteBudgets(pCategory, pFromDate, pToDate);
        }
    }

    /**
     * Mirrors deleteCategory. If checkReferencesAndClearOnAccount returns true, the account is
     * only flagged deleted. Otherwise group members are deleted, and the account is removed
     * outright only when checkAccountHasChild then finds no remaining child.
     */
    public static void deleteAccount(Account pAccount) {
        if (mHelper.checkReferencesAndClearOnAccount(pAccount)) {
            pAccount.setDeleted(true);
            mHelper.updateAccount(pAccount);
        } else {
            if (pAccount.isGroup()) {
                AccountCursor cursor = mHelper.queryAccountsByParent(pAccount.getId()
                        , true, false, false, false, null);
                while (cursor.moveToNext()) {
                    cursor.getAccount().delete();
                }
                cursor.close();
            }
            if (mHelper.checkAccountHasChild(pAccount)) {
                pAccount.setDeleted(true);
                mHelper.updateAccount(pAccount);
            } else {
                mHelper.deleteAccount(pAccount);
            }
        }
    }

    /**
     * The database key is the file name with every ".bk" occurrence removed. For example,
     * "2020_01.bk" becomes "2020_01". That key and the drive id identify the record, and the local
     * file is deleted before the record.
     */
    public void deleteBackUp(FileBackup pFileBackup) {
        String name = pFileBackup.getName().replace(".bk","");
        String id = pFileBackup.getDriveID();
        pFileBackup.getFile().delete();
        mHelper.deleteBackUp(name, id);
    }

    public static void createBudgetsByPlannedTransaction(long pPlanCategoryId, long pFactCategoryId, TypeOfPeriod pTypeOfPeriod) {
        mHelper.createBudgetsByPlannedTransaction(pPlanCategoryId, pFactCategoryId, pTypeOfPeriod);
    }

    /**
     * Returns the one Subscriptions object created in the constructor; checkPremium writes its
     * gold and silver month flags.
     */
    public Subscriptions getSubscriptios() {
        return mSubscriptions;
    }

    /**
     * Refreshes the login-password flag first, so startFBService and registerObjectsFB see current
     * credentials after this call. While isTest() holds, both subscription flags are forced on;
     * afterwards they come from the private "pref_pr" preferences and default to false.
     */
    public void checkPremium() {
        checkLoginPassword();

        if (isTest()) {
            getSubscriptios().setGoldMonth(true);
            getSubscriptios().setSilverMonth(true);
        } else {
            SharedPreferences prefs = get().getAppContext().getSharedPreferences(
                    "pref_pr", Context.MODE_PRIVATE);
            getSubscriptios().setGoldMonth(prefs.getBoolean("pref_enable",false));
            getSubscriptios().setSilverMonth(prefs.getBoolean("pref_sl_enable",false));
        }
    }

    /**
     * Closes the live database, unzips the backup next to itself, and copies the extracted file
     * over the database file. It then opens a new helper and reloads the main currency. The return
     * value tells whether the copy loop finished without an exception.
     */
    public boolean restoreBackUp(FileBackup pFileBackup) {
        try {
            mHelper.close();
            // The target is the app's databases directory under dataDir. mkdirs creates it if
            // absent and does nothing if it already exists.
            String destinationPath = mAppContext.getApplicationInfo().dataDir + "/databases/";
            File f = new File(destinationPath);
            f.mkdirs();
            destinationPath = destinationPath + DbHelper.getDBNAME();

            String srcPath = pFileBackup.getFile().getPath();

            // The archive is unzipped into its own folder. The extracted file is expected under
            // the same path with ".bk" replaced by ".bak"; for example, "x.bk" yields "x.bak".
            CommonUtils.unzipFunction(pFileBackup.getFile().getParentFile().getPath() + "/", srcPath);
            srcPath = srcPath.replace(".bk", ".bak");

            File fileSrc = new File(srcPath);

            OutputStream os = null;
            FileInputStream is = null;
            boolean isCopied = true;
            // Errors while copying are only printed, not rethrown, so the method still reopens the
            // database; they make it return false, as do failures outside this
            // block.
            try
            {
                is = new FileInputStream(fileSrc.getPath());
                os = new FileOutputStream(destinationPath);
                byte[] buffer = new byte[1024];
                int length;

                // read returns -1 at end of stream. With a 1024-byte buffer it never returns 0
                // here, so the loop stops only at the end.
                while ((length = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, length);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                isCopied = false;
            }
            finally
            {
                try
                {
                    if (os != null)
                    {
                        os.flush();
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    // The extracted .bak copy is deleted even after a failed copy. The original
                    // .bk archive is left in place.
                    fileSrc.delete();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // The false argument differs from the constructor's true; the helper is rebuilt after
            // the file swap so that it opens the copied database.
            mHelper = new DbHelper(mAppContext, false);

            // Re-read because the restored database may name a different main currency than the
            // one cached before.
            mMainCurrency = DbConstants.getMainCurrency();

            return isCopied;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public TemplateCursor getTemplates(int pTransactionType) {
        return mHelper.queryTemplates(pTransactionType);
    }

    public AppContext getAppContext() {
        return mAppContext;
    }

    /**
     * A count of 0 selects the query without a row limit; any other value is passed on as the
     * limit.
     */
    public TransactionCursor getTransactions(int pCount, Calendar pStart, Calendar pEnd, String pFilter, TransactionKind pTransactionKind) {
        if (pCount == 0) {
            return mHelper.queryTransactions(pStart, pEnd, pFilter, pTransactionKind, null, null);
        } else {
            return mHelper.queryTransactions(pCount, pStart, pEnd, pFilter, pTransactionKind, null, null);
        }
    }

    /**
     * Same count rule as above, adding account and category filter maps; the shorter overload
     * passes null for both.
     */
    public TransactionCursor getTransactions(int pCount, Calendar pStart, Calendar pEnd, String pFilter
            , TransactionKind pTransactionKind, HashMap<String, SimpleObject> pAccounts
            , HashMap<String, SimpleObject> pCategories) {
        if (pCount == 0) {
            return mHelper.queryTransactions(pStart, pEnd, pFilter, pTransactionKind, pAccounts, pCategories);
        } else {
            return mHelper.queryTransactions(pCount, pStart, pEnd, pFilter, pTransactionKind, pAccounts, pCategories);
        }
    }

    public TransactionCursor getTransactions(int pCount) {
        return mHelper.queryTransactions(pCount);
    }

    public TransactionCursor getTransactions(Calendar pStart, Calendar pEnd, Account pAccount, String pFilter, TransactionKind pTransactionKind) {
        return mHelper.queryTransactions(pStart, pEnd, pAccount, pFilter, pTransactionKind);
    }

    public TransactionCursor getTransactions(Calendar pStart, Calendar pEnd, Category pCategory, String pFilter, TransactionKind pTransactionKind) {
        return mHelper.queryTransactions(pStart, pEnd, pCategory, pFilter, pTransactionKind);
    }

    public CategoryCursor getCategories(String pParentId, boolean pIsShowHidden, int pTransactionType, boolean pIsPlanAndFact, boolean pIsShowDeleted) {
        return mHelper.queryCategoriesByParent(pParentId, pIsShowHidden, pTransactionType, pIsPlanAndFact, pIsShowDeleted);
    }

    public CategoriesPlanTurnoverCursor getBudgetsPlan(String pParentId, Calendar pStart, Calendar pEnd, TransactionType pTransactionType) {
        return mHelper.queryBudgetsPlanByCategoryParentPlan(pParentId, pStart, pEnd, pTransactionType);
    }

    public CategoriesPlanTurnoverCursor getBudgetsByCategoryPlan(String pCategoryId, Calendar pStart, Calendar pEnd, TransactionType pTransactionType) {
        return mHelper.queryBudgetsPlanByCategoryPlan(pCategoryId, pStart, pEnd, pTransactionType);
    }

    public AccountCursor getAccounts(String pParentId, boolean pIsShowHidden, boolean pIsSort, boolean pIsShowDeleted, boolean pIsShowDebt, String pWhere) {
        return mHelper.queryAccountsByParent(pParentId, pIsShowHidden, pIsSort, pIsShowDeleted, pIsShowDebt, pWhere);
    }

    public AccountCursor getAllAccounts(String pParentId) {
        return mHelper.queryAllAccountsByParent(pParentId);
    }

    public AbstractDbItem.CurrencyCursor getCurrencies(boolean pIsShowHidden, boolean pIsShowDeleted) {
        return DbCurrency.queryCurrencies(pIsShowHidden, pIsShowDeleted);
    }

    public Cursor getUsedCurrencyIds() {
        return DbCurrency.getUsedCurrencyIds();
    }

    public LimitCursor getLimits() {
        return mHelper.queryLimits();
    }

    public GoalCursor getGoals() {
        return mHelper.queryGoals();
    }

    public RecordDebtCursor getRecordsDebt(Debt pDebt) {
        return mHelper.queryRecordsDebt(pDebt);
    }

    public AgentCursor getAgents() {
        return mHelper.queryAgents();
    }

    public DebtCursor getDebts(boolean pIsClosed) {
        return mHelper.queryDebt(pIsClosed);
    }

    public BudgetCursor getBudgets() {
        return mHelper.queryBudgets();
    }

    /**
     * moveToFirst on an empty cursor leaves it after the last row, so isAfterLast detects "no
     * match" and yields null. The cursor is always closed before returning.
     */
    public Transaction getTransaction(String pUuid) {
        TransactionCursor cursor = mHelper.queryTransaction(pUuid);
        cursor.moveToFirst();
        Transaction transaction = ((!cursor.isAfterLast()) ? cursor.getTransaction():null);
        cursor.close();
        return transaction;
    }

    /**
     * Same empty-cursor handling as getTransaction, looked up by the SMS-linked key instead.
     */
    public Transaction getTransactionBySMS(String pUuid) {
        TransactionCursor cursor = mHelper.queryTransactionBySMS(pUuid);
        cursor.moveToFirst();
        Transaction transaction = ((!cursor.isAfterLast()) ? cursor.getTransaction():null);
        cursor.close();
        return transaction;
    }

    /**
     * Same pattern as getTransaction: null when the query finds no row, cursor closed in both
     * cases.
     */
    public Template getTemplate(String pUuid) {
        TemplateCursor cursor = mHelper.queryTemplate(pUuid);
        cursor.moveToFirst();
        Template template = ((!cursor.isAfterLast()) ? cursor.getTemplate() : null);
        cursor.close();
        return template;
    }

    public Category getCategory(String pUuid) {
        return mHelper.getCategory(pUuid);
    }

    public Budget getBudget(String pUuid) {
        return mHelper.getBudget(pUuid);
    }

    public Limit getLimit(String pUuid) {
        return mHelper.getLimit(pUuid);
    }

    public Goal getGoal(String pUuid) {
        return mHelper.getGoal(pUuid);
    }

    public Agent getAgent(String pUuid) {
        return mHelper.getAgent(pUuid);
    }

    public Debt getDebt(String pUuid) {
        return mHelper.getDebt(pUuid);
    }

    public RecordDebt getRecordDebt(String pUuid) {
        return mHelper.getRecordDebt(pUuid);
    }

    public Limit getLimit(Calendar pDate) {
        return mHelper.getLimit(pDate);
    }

    public Account getAccount(String pUuid) {
        return mHelper.getAccount(pUuid);
    }

    public Account getAccountByDebt(String pUuid) {
        return mHelper.getAccountByDebt(pUuid);
    }

    /**
     * Both currency lookups take a date, passed straight to DbCurrency along with the id or name.
     */
    public Currency getCurrency(String pUuid, Date pDate) {
        return  DbCurrency.getItemById(pUuid, pDate);
    }

    public Currency getCurrencyByName(String pName, Date pDate) {
        return DbCurrency.getCurrencyByName(pName, pDate);
    }

    /**
     * Forwards with null account and category filter maps; the overload below accepts them.
     */
    public double getIncomeExpenseBalance(long pStart, long pEnd, TransactionType pTransactionType
            , String pAccountId, String pCategoryId, TransactionKind pTransactionKind) {
        return mHelper.getIncomeExpenseBalance(pStart, pEnd, pTransactionType, pAccountId, pCategoryId, pTransactionKind, null, null);
    }

    public double getIncomeExpenseBalance(long pStart, long pEnd, TransactionType pTransactionType
            , String pAccountId, String pCategoryId, TransactionKind pTransactionKind
            , HashMap<String, SimpleObject> pAccounts, HashMap<String, SimpleObject> pCategories) {
        return mHelper.getIncomeExpenseBalance(pStart, pEnd, pTransactionType, pAccountId
                , pCategoryId, pTransactionKind, pAccounts, pCategories);
    }

    public ArrayList<PeriodAmount> getBalance(long pStart, long pEnd) {
        return mHelper.getBalance(pStart, pEnd);
    }

    public boolean accountHasTransactions(Account pAccount) {
        return mHelper.accountHasTransactions(pAccount);
    }

    public Transaction getLastTransaction(TransactionType pType) {
        return mHelper.queryLastTransaction(pType);
    }

    public Cursor getCategoriesByPeriod(Long pStart, Long pEnd, String pFilter, int pTransactionType) {
        return mHelper.getCategoriesByPeriod(pStart, pEnd, pFilter, pTransactionType);
    }

    public boolean noRefsOnAgent(Agent pAgent) {
        return mHelper.noRefsOnAgent(pAgent);
    }

    public void deleteOldRecords() {
        mHelper.deleteOldRecords();
    }

    public boolean InsertRecords() {
        return mHelper.InsertRecords();
    }

    public AccountCursor getAccountsItem() {
        return mHelper.queryAccountItems();
    }

    /**
     * Uses the framework android.app FragmentManager of the activity. It is true only when the
     * fragment in masterFragmentContainer is a MainScreenFragment, so it is false when the
     * container is empty.
     */
    public boolean isMainScreenInMasterFragment(AppCompatActivity pAppCompatActivity) {
        FragmentManager fm = pAppCompatActivity.getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.masterFragmentContainer);
        return (fragment instanceof MainScreenFragment);
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    /**
     * The only writer of mIsTablet; it stays false until a caller sets it.
     */
    public void setTablet(boolean pIsTablet) {
        mIsTablet = pIsTablet;
    }

    public AbstractDbItem.CurrencyCursor getFavoriteCurrencies(boolean pIsWithMain) {
        return DbCurrency.getFavoriteCurrencies(pIsWithMain);
    }

    public AbstractDbItem.RatesCursor getRates(String pCurrencyId) {
        return DbCurrency.queryRates(pCurrencyId);
    }

    public ArrayList<CurrencyRate> getCurrencyRates(String pCurrencyId, long pStartDate, long pEndDate) {
        return DbCurrency.queryRates(pCurrencyId, pStartDate, pEndDate);
    }

    public void saveRate(CurrencyRate pCurrencyRate, Currency pCurrency) {
        DbCurrency.insertRate(pCurrencyRate, pCurrency);
    }

    public BackUp getBackup(String pName) {
        return mHelper.getBackup(pName);
    }

    public void addBackUp(String pName, String pDriveId) {
        mHelper.addBackUp(pName, pDriveId);
    }

   public boolean setBackUpDeleted(String pName, String pDriveId) {
       return mHelper.setBackUpDeleted(pName, pDriveId);
   }

    /**
     * Starts the given service class only for gold subscribers with stored login credentials. From
     * Android O onward it must be started as a foreground service; older versions use
     * startService.
     */
    public void startFBService(Class<?> pClass) {
        if ((getSubscriptios().isGold())&&(isHasLoginPassword())) {
            CommonUtils.log("startFBService");
            Intent serviceIntent = new Intent(mAppContext, pClass);
            Context context = AppContext.get();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Obtains the FB singleton and asks it to connect; registerObjectsFB calls this with false
     * when no user or auth is present yet.
     */
    public void initFB(boolean pIsTest) {
        FB fb = FB.getInstance();
        fb.connect(pIsTest);
    }

    public boolean isHasLoginPassword() {
        return mIsHasLoginPassword;
    }

    public void setHasLoginPassword(boolean pIsHasLoginPassword) {
        mIsHasLoginPassword = pIsHasLoginPassword;
    }

    public TableValues getAllCategoriesFact(long start, long end, TransactionType type) {
        return mHelper.getAllCategoriesFact(start, end, type);
    }

    public TableValues getCategoryFact(long pStartDate, long pEndDate, String pCategoryId, TransactionType pTransactionType) {
        return mHelper.getCategoryFact(pStartDate, pEndDate, pCategoryId, pTransactionType);
    }

    public double getTurnover(String pId, long pStartDate, long pEndDate, RecordsType pRecordsType, String pKey
            , TransactionKind pTransactionKind, HashMap<String, SimpleObject> pAccounts, HashMap<String, SimpleObject> pCategories) {
        return mHelper.getTurnover(pId, pStartDate, pEndDate, pRecordsType, pKey, pTransactionKind, pAccounts, pCategories);
    }

    public long getMaxCurrencyDate() {
        return mHelper.getMaxCurrencyDate();
    }

    public long getMinCurrencyDate() {
        return mHelper.getMinCurrencyDate();
    }

    /**
     * Sync counts as in use only when FB reports one of two statuses, FB_USER_SET or REFERS_SET.
     */
    public boolean isUseSync() {
        return (FB.getInstance().getStatus() == FB.StatusFB.FB_USER_SET)
                ||(FB.getInstance().getStatus() == FB.StatusFB.REFERS_SET);
    }

    public void clearAllTables() {
        mHelper.clearAllTables();
    }

    public void removeObject(ObjectFBType pType, String pId) {
        mHelper.removeObjectFB(pType, pId);
    }

    public void addObjectFB(ObjectFBType pType, String pId, boolean pIsAdd) {
        mHelper.addObjectFB(pType, pId, pIsAdd);
    }

    private void removeObjectsFB() {
        mHelper.removeObjectsFromFB();
    }

    public void sendObjectsToFB() {
        mHelper.sendObjectsToFB();
    }

    /**
     * The flag is true only when both the email and the password read by a fresh AccountFB are
     * non-empty. checkPremium calls this on every run.
     */
    public void checkLoginPassword () {
        AccountFB accountFB = new AccountFB();
        mIsHasLoginPassword = ((!accountFB.email.isEmpty()) && (!accountFB.pswd.isEmpty()));
    }

    /**
     * Set to true by setIsService. This class never resets it, so it stays true for the instance's
     * lifetime; a new instance from get() starts at false again.
     */
    private boolean mIsService = false;

    public void setIsService() {
        mIsService = true;
    }

    public boolean isService() {
        return mIsService;
    }

    //to analytics
    public void sendAnalytics(String pName, Bundle pBundle) {
        mFirebaseAnalytics.logEvent(pName, pBundle);
    }

    //filters
    public ArrayList<SimpleObject> getSimpleAccounts(HashMap<String, SimpleObject> pSelectedAccounts
            , String pAccountParentId) {
        // Both filter lookups pass null as the first argument to the helper and forward the
        // selected map and parent id.
        return mHelper.getSimpleAccounts(null, pSelectedAccounts, pAccountParentId);
    }

    public ArrayList<SimpleObject> getSimpleCategories(int pTransactionType
            , HashMap<String, SimpleObject> pSelectedCategories, String pCategoryParentId) {
        return mHelper.getSimpleCategories(null, pTransactionType, pSelectedCategories, pCategoryParentId);
    }

    /**
     * Syncs only when all conditions hold: stored credentials, a connectivity service, FB not
     * stopped, background data allowed, an active network, and a gold subscription. Missing user
     * or auth triggers a connect instead of a send, so objects go out on a later call.
     */
    public void registerObjectsFB() {
        ConnectivityManager cm =
                (ConnectivityManager)AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        FB fb = FB.getInstance();
        if ((get().isHasLoginPassword())&&(cm != null)&&(!fb.isStop())
                &&(cm.getBackgroundDataSetting())&&(cm.getActiveNetworkInfo() != null)
                &&(getSubscriptios().isGold())) {
            if ((fb.getCurrentUser() == null)||(fb.getAuth() == null)) {
                AppManager.get().initFB(false);
            } else {
                registerObjects();
            }
        }
    }

    /**
     * Reads the stored sync version; with none stored it returns before touching the queues. A
     * version different from FB's in-memory one is adopted and checked before sending. Removals
     * are pushed before sends.
     */
    private void registerObjects() {
        String versionFB = DbConstants.getValue("version_fb");
        FB fb = FB.getInstance();
        String version = fb.getNumVersion();
        if (versionFB == null) return;

        if (!versionFB.equals(version)) {
            fb.setNumVersion(versionFB);
            fb.setFBUserRefAndCheckVersion();
        }

        get().removeObjectsFB();
        get().sendObjectsToFB();
    }

    /**
     * Writes the current time and type under the object's id in the changed-objects reference,
     * then records the same millisecond value locally with addSyncObject. The remote entry and the
     * local sync record therefore carry identical timestamps.
     */
    public void fixTimeSentObject(String pId, int pType) {
        DatabaseReference reference = FB.getInstance().getChangedObjectsRef().child(pId);
        Date date = new Date();
        long time = date.getTime();
        ChangedObjects changedObjects = new ChangedObjects(time, pType);
        reference.setValue(changedObjects);
        getDbHelper().addSyncObject(pId, time);
    }

}
