/*
 * Uploads local data as a Runnable. run first sums the row counts of each kind into count and
 * stores the total as "SendDataMax". It then sends currencies, accounts, categories, agents,
 * limits, goals, budgets, debts with their records, and transactions, in that order. During
 * sending, count() advances num and saves progress as "SendData". Afterwards both progress values
 * are deleted, the rate reference is written, the create flag is cleared, the background service
 * is started and "NewSync" is set to "true".
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.database.wrappers.AccountCursor;
import com.garlatro.homefinance.main.database.wrappers.AgentCursor;
import com.garlatro.homefinance.main.database.wrappers.BudgetCursor;
import com.garlatro.homefinance.main.database.wrappers.CategoryCursor;
import com.garlatro.homefinance.main.database.wrappers.DebtCursor;
import com.garlatro.homefinance.main.database.wrappers.GoalCursor;
import com.garlatro.homefinance.main.database.wrappers.LimitCursor;
import com.garlatro.homefinance.main.database.wrappers.RecordDebtCursor;
import com.garlatro.homefinance.main.database.wrappers.TransactionCursor;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.docs.Debt;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.services.FirebaseBackgroundService;

public class FBSendData implements Runnable {

    private int count;          // общее кол-во объектов для отправки
    private int num;            // количество отправленных на текущий момент

    public FBSendData() {

    }

    @Override
    public void run() {
        // The create flag is raised before any counting or sending and cleared only near the end
        // of run, so it spans the whole upload.
        FB.getInstance().setCreate(true);

        // Each count uses the same query arguments as the matching send method, so the total in
        // "SendDataMax" matches the number of count() calls. Record debts are sent but are counted
        // neither here nor by count().
        AbstractDbItem.CurrencyCursor currencies = AppManager.get().getCurrencies(true, false);
        this.count = currencies.getCount();
        currencies.close();
        // Accounts and categories are counted recursively through groups, as their sends also
        // descend into groups. For example, 3 top-level accounts, one of them a group holding 2
        // accounts, give 3 + 2 = 5.
        countAccounts(null);
        countCategories(null);
        AgentCursor agents = AppManager.get().getAgents();
        count = count + agents.getCount();
        agents.close();
        LimitCursor limits = AppManager.get().getLimits();
        count = count + limits.getCount();
        limits.close();
        GoalCursor goals = AppManager.get().getGoals();
        count = count + goals.getCount();
        goals.close();
        BudgetCursor budgets = AppManager.get().getBudgets();
        count = count + budgets.getCount();
        budgets.close();
        DebtCursor debts = AppManager.get().getDebts(true);
        count = count + debts.getCount();
        debts.close();
        TransactionCursor transactions = AppManager.get().getTransactions(TransactionType.ALL.getId());
        count = count + transactions.getCount();
        transactions.close();

        // The total is stored before sending starts, so progress saved as "SendData" can be read
        // against it.
        DbConstants.setValue("SendDataMax", String.valueOf(count));
        // Each send method catches its own exceptions, so a failure ends only that kind and run
        // goes on with the next.
        sendCurrencies();
        sendAccounts(null);    // Отправляем счета.
        sendCategories(null);  // Отправляем категории операций.
        sendAgents();
        sendLimits();
        sendGoals();
        sendBudgets();
        sendDebts();
        sendTransactions();
        // Both progress values are removed once all kinds are sent. Any last partial hundred is
        // never written to "SendData" before that removal.
        DbConstants.deleteValue("SendData");
        DbConstants.deleteValue("SendDataMax");
        updateCurrency();
        FB.getInstance().setCreate(false);
        AppManager.get().startFBService(FirebaseBackgroundService.class);
        DbConstants.setValue("NewSync", "true");
    }

    /**
     * Writes true to the reference from getRateRef(). A failure is printed and swallowed, so run
     * still clears the flag and starts the service.
     */
    private void updateCurrency() {
        try {
            FB.getInstance().getRateRef().setValue(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls send on each record of one debt, read through a cursor from getRecordsDebt. These
     * sends do not call count(), so they add nothing to num. There is no catch here, so an
     * exception reaches sendDebts and ends its loop.
     */
    private void sendRecordsDebt(Debt debt)
    {
        RecordDebtCursor recordDebtCursor = AppManager.get().getRecordsDebt(debt);
        if (recordDebtCursor.moveToFirst()) {
            do {
                recordDebtCursor.getRecordDebt().send();
            } while (recordDebtCursor.moveToNext());
        }
        recordDebtCursor.close();
    }

    /**
     * Each debt is sent and counted before its records, so a failure in one debt's records stops
     * the debt loop at that point.
     */
    private void sendDebts() {
        try {
            DebtCursor debtCursor = AppManager.get().getDebts(true);
            if (debtCursor.moveToFirst()) {
                do {
                    Debt debt = debtCursor.getDebt();
                    debt.send();
                    count();
                    sendRecordsDebt(debt);
                } while (debtCursor.moveToNext());
            }
            debtCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendGoals() {
        try {
            GoalCursor goalCursor = AppManager.get().getGoals();
            if (goalCursor.moveToFirst()) {
                do {
                    goalCursor.getGoal().send();
                    count();
                } while (goalCursor.moveToNext());
            }
            goalCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendBudgets() {
        try {
            BudgetCursor budgetCursor = AppManager.get().getBudgets();
            if (budgetCursor.moveToFirst()) {
                do {
                    budgetCursor.getBudget().send();
                    count();
                } while (budgetCursor.moveToNext());
            }
            budgetCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendLimits() {
        try {
            LimitCursor limitCursor = AppManager.get().getLimits();
            if (limitCursor.moveToFirst()) {
                do {
                    limitCursor.getLimit().send();
                    count();
                } while (limitCursor.moveToNext());
            }
            limitCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Transactions are queried with TransactionType.ALL, the same argument run uses when counting
     * them.
     */
    private void sendTransactions() {
        try {
            TransactionCursor transactionCursor = AppManager.get().getTransactions(TransactionType.ALL.getId());
            if (transactionCursor.moveToFirst()) {
                do {
                    transactionCursor.getTransaction().send();
                    count();
                } while (transactionCursor.moveToNext());
            }
            transactionCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendAgents() {
        try {
            AgentCursor agentCursor = AppManager.get().getAgents();
            if (agentCursor.moveToFirst()) {
                do {
                    agentCursor.getAgent().send();
                    count();
                } while (agentCursor.moveToNext());
            }
            agentCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendCurrencies() {
        try {
            AbstractDbItem.CurrencyCursor currencyCursor = AppManager.get().getCurrencies(true, false);
            // moveToFirst is false on an empty cursor, so the do-while body, which reads the
            // current row, runs only when a row exists.
            if (currencyCursor.moveToFirst()) {
                do {
                    currencyCursor.getCurrency().send();
                    count();
                } while (currencyCursor.moveToNext());
            }
            currencyCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Progress is saved once per 100 objects: with 250 sends, "SendData" is set to 100 and then
     * 200, but not 250.
     */
    private void count() {
        // Учитываем кол-во отправленных объектов
        num++;
        if (num % 100 == 0) {
            DbConstants.setValue("SendData", String.valueOf(num));
        }
    }

    /**
     * Adds this level's account count to count, then recurses into each group by its id. A null id
     * queries the top level, which is what run passes.
     */
    private void countAccounts(String id) {
        AccountCursor accounts = AppManager.get().getAllAccounts(id);
        count = count + accounts.getCount();

        if (accounts.moveToFirst()) {
            do {
                Account account = accounts.getAccount();
                if (account.isGroup()) {
                    countAccounts(account.getId());
                }
            } while (accounts.moveToNext());
        }
        accounts.close();
    }

    /**
     * Sends and counts each account at this level and recurses into a group right after sending
     * it, so a group always goes out before its members.
     */
    private void sendAccounts(String id) {
        try {
            AccountCursor accounts = AppManager.get().getAllAccounts(id);
            if (accounts.moveToFirst()) {
                do {
                    Account account = accounts.getAccount();
                    account.send();
                    count();
                    if (account.isGroup()) {
                        sendAccounts(account.getId());
                    }
                } while (accounts.moveToNext());
            }
            accounts.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Подсчитывает категории с вложенными группами, попутно отправляя их.
    private void countCategories(String id) {
        try {
            CategoryCursor categories =
                    AppManager.get().getCategories(id, true, TransactionType.ALL.getId(), false, false);
            count = count + categories.getCount();
            if (categories.moveToFirst()) {
                do {
                    Category category = categories.getCategory();
                    category.send();
                    if (category.isGroup()) {
                        countCategories(category.getId());
                    }
                } while (categories.moveToNext());
            }
            categories.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as sendAccounts for categories: depth-first, with each group before
     * its members. getCategories gets the parent id, TransactionType.ALL and the same flags that
     * countCategories uses.
     */
    private void sendCategories(String id) {
        try {
            CategoryCursor categories =
                    AppManager.get().getCategories(id, true, TransactionType.ALL.getId(), false, false);
            if (categories.moveToFirst()) {
                do {
                    Category category = categories.getCategory();
                    category.send();
                    count();
                    if (category.isGroup()) {
                        sendCategories(category.getId());
                    }
                } while (categories.moveToNext());
            }
            categories.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
