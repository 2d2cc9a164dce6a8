// Main screen: sums of two accounts on the balance, period, accounts and limit cards; brief/detailed switch; cards and buttons; hiding the rates.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.LimitsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportBalanceFragment;
import com.garlatro.homefinance.main.objects.docs.Limit;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests seed data through the app's own model saves (Account, Transaction, Limit) after
 * starting with USD, then read what the main screen shows.
 */
public class MainScreenTest extends AppTest {

    /**
     * This is one day in milliseconds. It dates the card income 40 days back, which keeps that
     * income out of today's, the week's and the month's figures but not out of the balance.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void cardsShowSumsOfTwoAccountsInBriefAndDetailedView() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        // The wallet made at first start is the only account, so the unfiltered select returns its
        // id.
        Account wallet = AppManager.get().getAccount(HomeSteps.value("select _id from ref_Accounts"));
        Account card = newAccount("Card");
        Date now = new Date();
        // Worked sums: Wallet 1000 − 250.5 = 749.5, Card 300 − 100 = 200, balance 949.5. Today's
        // expense is 250.5 + 100 = 350.5, and the month's income is 1000 only, because the card's
        // income is 40 days old.
        post(wallet, TransactionType.INCOME, 1000, now);
        post(wallet, TransactionType.EXPENSE, 250.5, now);
        post(card, TransactionType.INCOME, 300, new Date(now.getTime() - 40 * DAY));
        post(card, TransactionType.EXPENSE, 100, now);
        // The limit covers today ±2 days with a value of 1000 in the main currency. The 350.5 of
        // expense falls inside it, and the card expects it shown as 350 (35%), leaving 650 (65%).
        Limit limit = new Limit(true);
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.DATE, -2);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 2);
        limit.setBeginPeriod(begin);
        limit.setEndPeriod(end);
        limit.setValue(1000);
        limit.setCurrency(AppManager.getMainCurrency());
        limit.save(false);

        // brief view: balance, accounts and limit cards, refreshed by the screen's own 3 s cycle
        RecyclerView accounts = activity.findViewById(R.id.account_recycleView);
        // All three conditions sit in one wait, so it passes only after a screen refresh has
        // filled the balance, the accounts and the limit card. Host.texts reads in layout order,
        // which puts Card before Wallet.
        Host.until(() -> text(activity, R.id.currentBalance_TV).equals("$949.5")
                && Host.texts(accounts).toString().equals("[Card, $200, Wallet, $749.5]")
                && activity.findViewById(R.id.limit_cardView).getVisibility() == View.VISIBLE, 15000);
        assertEquals("Actual: 350(35%). Left: 650(65%)", text(activity, R.id.limit_textVew2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_detail).getVisibility());

        // detailed view: today's, week's and month's income and expense, balance and turnover
        shadowOf(activity).clickMenuItem(R.id.menu_item_changeScreen);
        // The month's turnover is 1000 − 350.5 = 649.5. Once it shows, the rest of the detailed
        // view has been filled by the same refresh.
        Host.until(() -> text(activity, R.id.turnoverMonthValue_textView).equals("649.5"), 15000);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_detail).getVisibility());
        // The currency symbol sits in the header, while the values carry none and use grouping, as
        // in 1,000.
        assertEquals("Income, $", text(activity, R.id.income_textView));
        // Every transaction except the 40-day-old one is dated now, so the day, week and month
        // columns match.
        for (int id : new int[]{R.id.todayValueIncome_textView, R.id.weekValueIncome_textView, R.id.monthValueIncome_textView})
            assertEquals("1,000", text(activity, id));
        for (int id : new int[]{R.id.todayValueExpense_textView, R.id.weekValueExpense_textView, R.id.monthValueExpense_textView})
            assertEquals("350.5", text(activity, id));
        // The detailed balance includes the old card income, giving 949.5 like the brief view.
        assertEquals("949.5", text(activity, R.id.currentBalanceValue_textView));
        // Switching views stores the detailed choice as true in this preference.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_view_main_screen", false));

        shadowOf(activity).clickMenuItem(R.id.menu_item_changeScreen);
        Host.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_detail).getVisibility());

        activity.findViewById(R.id.limit_cardView).performClick();
        assertTrue(HomeSteps.current(activity) instanceof LimitsListFragment);
    }

    @Test
    public void cardsAndButtonsOpenTheirScreens() {
        // Each table row holds a view id, the fragment class it must open, and the type id
        // expected in the fragment's arguments, or null.
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        FragmentManager fm = activity.getFragmentManager();
        // brief view first, then the detailed view's cards and buttons (null: no type in the arguments)
        Object[][] expected = {
                {R.id.income_Btn, TransactionFragment.class, TransactionType.INCOME.getId()},
                {R.id.transfer_Btn, TransactionFragment.class, TransactionType.MONEY_TRANSFER.getId()},
                {R.id.expense_Btn, TransactionFragment.class, null},
                {R.id.balance_cardView, AccountsListFragment.class, null},
                {R.id.accounts_cardView, AccountsListFragment.class, null},
                {R.id.balance_imageView, ReportBalanceFragment.class, null},
                {R.id.rates_cardView, CurrenciesListFragment.class, null},
                {R.id.menu_item_changeScreen},
                {R.id.insertIncome_imageView, TransactionFragment.class, TransactionType.INCOME.getId()},
                {R.id.insertExpense_imageView, TransactionFragment.class, null},
                {R.id.income_cardView, TransactionsListFragment.class, TransactionType.INCOME.getId()},
                {R.id.expense_cardView, TransactionsListFragment.class, TransactionType.EXPENSE.getId()},
        };
        for (Object[] row : expected) {
            // A one-element row toggles the screen mode, because the rows after it use views that
            // the other mode shows.
            if (row.length == 1) {
                shadowOf(activity).clickMenuItem(R.id.menu_item_changeScreen);
                Host.idle();
                continue;
            }
            activity.findViewById((Integer) row[0]).performClick();
            Host.idle();
            Fragment opened = HomeSteps.current(activity);
            // The view's resource name labels each assertion, so a failure names the view that was
            // clicked.
            String name = activity.getResources().getResourceEntryName((Integer) row[0]);
            assertSame(name, row[1], opened.getClass());
            Bundle args = opened.getArguments();
            // TransactionFragment keeps its type under transaction_type, while the lists use type.
            // For null on a TransactionFragment, the key must be absent altogether.
            if (row[2] != null)
                assertEquals(name, row[2], args.getInt(opened instanceof TransactionFragment
                        ? "com.garlatro.homefinance.transaction_type" : "com.garlatro.homefinance.type"));
            else if (opened instanceof TransactionFragment)
                assertFalse(name, args.containsKey("com.garlatro.homefinance.transaction_type"));
            // Popping the whole back stack returns to the main screen before the next row, so
            // every click starts from the same screen.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);
        }
        // The table ended in the mode its toggle row switched to. This toggle switches back so
        // that the account list is on screen.
        shadowOf(activity).clickMenuItem(R.id.menu_item_changeScreen);
        Host.idle();

        String walletId = HomeSteps.value("select _id from ref_Accounts");
        // The wait is for exactly one row, the wallet, since accountRow reads child 0.
        Host.until(() -> ((RecyclerView) activity.findViewById(R.id.account_recycleView)).getChildCount() == 1, 15000);
        // The row's icon opens that account's editor, and the row body opens its transaction list.
        // Both carry the wallet id.
        accountRow(activity).findViewById(R.id.imageView).performClick();
        Fragment account = HomeSteps.current(activity);
        assertTrue(account instanceof AccountFragment);
        assertEquals(walletId, account.getArguments().getString("com.garlatro.homefinance.account_id"));
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The pop is committed at once so that the main screen is back before the list is awaited
        // again.
        fm.executePendingTransactions();

        Host.until(() -> ((RecyclerView) activity.findViewById(R.id.account_recycleView)).getChildCount() == 1, 15000);
        accountRow(activity).findViewById(R.id.accountLinearLayout).performClick();
        Fragment transactions = HomeSteps.current(activity);
        assertTrue(transactions instanceof TransactionsListFragment);
        assertEquals(walletId, transactions.getArguments().getString("com.garlatro.homefinance.account_id"));
    }

    @Test
    public void ratesCardFollowsTheFavouritesAndClosingAsksAndHidesOnlyOnYes() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        Fragment currencies = RefSteps.open(activity, R.id.nav_currencies);
        // Adding EUR to favourites makes the rates card list its rate against the main currency.
        // The card updates asynchronously, so the test waits for it.
        RefSteps.contextMenu(RefSteps.row(currencies, R.id.reference_RecycleView, "Euro (EUR)", R.id.relLayout), activity.getString(R.string.addToFavorites));
        RefSteps.home(activity);
        Host.until(() -> text(activity, R.id.listRates_textView).equals("€1 = $1.0"), 10000);
        currencies = RefSteps.open(activity, R.id.nav_currencies);
        // Once EUR is a favourite, its row is in favorite_RecycleView, so removal is done from
        // that list.
        RefSteps.contextMenu(RefSteps.row(currencies, R.id.favorite_RecycleView, "Euro (EUR)", R.id.relLayout), activity.getString(R.string.deleteFromFavorites));
        RefSteps.home(activity);
        Host.until(() -> text(activity, R.id.listRates_textView).isEmpty(), 10000);

        // The card view is kept so its visibility can be checked after each answer to the
        // question.
        View rates = activity.findViewById(R.id.rates_cardView);

        activity.findViewById(R.id.close_currencies_imageView).performClick();
        Host.idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(question.getWindow().getDecorView()).contains(activity.getString(R.string.hide_rates_of_exchange_message)));
        // The negative answer must leave the card shown.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, rates.getVisibility());

        activity.findViewById(R.id.close_currencies_imageView).performClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(View.GONE, rates.getVisibility());
        // The default passed is true, so the test passes only if the positive answer wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_view_currency_on_main_screen", true));
        // After the answer, no fragment with the close-question tag remains.
        assertNull(activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.close_currencies"));
    }

    private static View accountRow(MainActivity activity) {
        // This takes the first child only, which is meaningful while the list holds a single
        // account.
        return ((RecyclerView) activity.findViewById(R.id.account_recycleView)).getChildAt(0);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Account newAccount(String name) {
        // The new account takes the main currency, so its sums on the cards add to the wallet's
        // without conversion.
        Account account = new Account(true);
        account.setName(name);
        account.setCurrency(AppManager.getMainCurrency());
        account.setImage("acc_wallet_1");
        account.save(false);
        return account;
    }

    /** Saves a transaction through the app's own save, in the account's currency, on the first category of its type. */
    private static void post(Account account, TransactionType type, double amount, Date date) {
        // The first leaf category (is_group = 0) of the type is used, because value returns only
        // the first row.
        String category = HomeSteps.value("select _id from ref_Categories where is_group = 0 and transaction_type_id = ?",
                String.valueOf(type.getId()));
        Transaction transaction = new Transaction(true);
        transaction.setTransactionType(type);
        transaction.setAccount(account);
        transaction.setCurrency(account.getCurrency());
        transaction.setCategory(AppManager.get().getCategory(category));
        transaction.setAmount(amount);
        // Amount and amountTo get the same value, and the currency is the account's own, so the
        // sums traced above need no rate.
        transaction.setAmountTo(amount);
        transaction.setDate(date);
        transaction.save(true);
    }
}
