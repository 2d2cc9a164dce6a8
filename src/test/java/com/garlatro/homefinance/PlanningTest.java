// Budgets, limits, debts and goals run as a user runs them: from the launcher, through the drawer, behind the Silver/Gold check.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.list.LimitsListFragment;
import com.garlatro.homefinance.main.utils.MyCalendar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import bank.RatesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlanningTest extends AppTest {

    private MainActivity a;

    /**
     * Looks up the current fragment again on every call, because each click or drawer item may
     * replace the screen, so a fragment held from before a navigation is stale.
     */
    private Fragment screen() {
        return PlanSteps.current(a);
    }

    /**
     * Resolves the string resource through the running activity and compares it only with the most
     * recent toast; earlier toasts from the same action are not seen here, which is why the debts
     * test uses ShadowToast.showedToast for them.
     */
    private void assertToast(int text) {
        assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts from the calendar MyCalendar.getBeginMonth gives for now, moves by whole months, then
     * sets the day; a negative day means the month's last day via getActualMaximum, so with a base
     * in January, monthDay(1, -1) is the 28th or 29th of February.
     */
    private static Calendar monthDay(int months, int day) {
        Calendar c = MyCalendar.getBeginMonth(Calendar.getInstance());
        c.add(Calendar.MONTH, months);
        // The month is moved before the day is set, so the last day is taken from the target month
        // and not from the current one.
        c.set(Calendar.DAY_OF_MONTH, day < 0 ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
        return c;
    }

    private static void assertRow(List<String> row, String... texts) {
        // Order and extra texts in the row are ignored, and a failure prints the whole row so the
        // actual cells show up.
        assertTrue(row.toString(), row.containsAll(Arrays.asList(texts)));
    }

    @Test
    public void budgetPlanAgainstFactByPlannedTransactionsOnlyPlansAndDelete() throws Exception {
        a = PlanSteps.start();
        // Today's 250 on Fuel and 400 on Eating out are the facts of this month; the 300 on the
        // 10th of next month belongs only to next month's figures.
        PlanSteps.transaction(a, R.id.expense_Btn, "250", null, "Car", "Fuel");
        PlanSteps.transaction(a, R.id.expense_Btn, "400", null, "Eating out");
        PlanSteps.transaction(a, R.id.expense_Btn, "300", monthDay(1, 10), "Car", "Fuel");
        Fragment list = PlanSteps.gateThenFreeGold(a, R.id.nav_budgets);

        // new budget for Fuel, monthly up to the end of the month after next; no amount is refused
        PlanSteps.click(list, R.id.add_fabView);
        PlanSteps.click(screen(), "Car");
        PlanSteps.click(screen(), "Fuel");
        Fragment budget = screen();
        // An empty entry on the calculator leaves the budget with no amount, so the save below is
        // refused and no document is written.
        PlanSteps.calc(a, "");
        PlanSteps.click(budget, R.id.save_imageView);
        assertToast(R.string.empty_amount);
        assertEquals(0, PlanSteps.count("select * from doc_Budget"));
        PlanSteps.click(budget, R.id.amount_textView);
        PlanSteps.calc(a, "900");
        PlanSteps.click(budget, R.id.endPeriod_Btn);
        PlanSteps.pickDate(a, monthDay(2, -1));
        // a period count of 0 is ignored and the editor still answers
        PlanSteps.click(budget, R.id.countPeriod_textView);
        // The period count field must still read 1 after the 0 entry, which is the check that the
        // 0 was dropped.
        PlanSteps.ignoredCountWithin30s(a, "0");
        assertEquals("1", ((TextView) budget.getView().findViewById(R.id.countPeriod_textView)).getText().toString());
        PlanSteps.click(budget, R.id.save_imageView);
        // From this month to the last day of the month after next are three monthly periods, so
        // three turnover rows carry the 900.
        assertEquals(3, PlanSteps.count("select * from reg_CategoriesPlanTurnover where amount = 900"));

        // plan against fact for this month, by group, by category and by period
        list = screen();
        // Eating out has no budget, so its plan is ₽0 while its fact is still the ₽400 spent; the
        // 300 of next month does not count against this month's Car.
        assertRow(PlanSteps.row(list, "Car"), "₽900", "₽250");
        assertRow(PlanSteps.row(list, "Eating out"), "₽0", "₽400");
        PlanSteps.click(list, "Car");
        assertRow(PlanSteps.row(screen(), "Fuel"), "₽900", "₽250");
        PlanSteps.click(screen(), "Fuel");
        // The period row starts with the first of the month in the default date format followed by
        // " - ", so the prefix is built the same way.
        String period = DateFormat.getDateInstance().format(monthDay(0, 1).getTime());
        List<String> slice = PlanSteps.row(screen(), "₽900");
        assertRow(slice, "₽250");
        assertTrue(slice.toString(), slice.get(0).startsWith(period + " - "));

        // next month: the planned 300 replaces that month's 900
        list = PlanSteps.nav(a, R.id.nav_budgets);
        PlanSteps.click(list, R.id.next_period_imageView);
        PlanSteps.menu(a, R.id.menu_item_create_budgets);
        // After creating budgets for next month its Car plan shows the planned 300, and the
        // database row whose begin_period equals the millis of next month's first day holds 300.
        PlanSteps.await(list, "₽300");
        assertRow(PlanSteps.row(list, "Car"), "₽300");
        // begin_period is compared with monthDay(1, 1) as a millis string, so this only matches if
        // the stored period start has the same time fields as the calendar from getBeginMonth.
        assertEquals(300, PlanSteps.amount("select amount from reg_CategoriesPlanTurnover where begin_period = ?",
                String.valueOf(monthDay(1, 1).getTimeInMillis())), 0);

        // this month, only plans; then delete the Car budgets of this month
        PlanSteps.click(list, R.id.prev_period_imageView);
        PlanSteps.menu(a, R.id.menu_item_show_only_plans);
        // With only plans shown, Eating out, which has a fact but no plan, leaves the list.
        PlanSteps.awaitGone(list, "Eating out");
        PlanSteps.contextMenu(list, "Car", a.getString(R.string.delete));
        assertToast(R.string.deleted);
        PlanSteps.awaitGone(list, "Car");
        // The 900 rows left before the delete were this month's and the one of the month after
        // next, since next month's now holds 300; deleting this month's Car budgets leaves one.
        assertEquals(1, PlanSteps.count("select * from reg_CategoriesPlanTurnover where amount = 900"));
        assertEquals(2, PlanSteps.count("select * from doc_Budget"));
    }

    @Test
    @Config(application = BankHost.InlineWorkApp.class)
    public void budgetFactConvertsIntoEachPlanCurrency() throws Exception {
        // The rates server is started from the /bank-rates.txt resource and stopped in finally, so
        // it also goes down when an assertion fails.
        RatesServer bank = BankHost.start("/bank-rates.txt");
        try {
            a = PlanSteps.start();
            // dollars and euros as favourites take today's rates from the bank: 93.5 and 103.4 roubles
            Fragment currencies = PlanSteps.nav(a, R.id.nav_currencies);
            RefSteps.contextMenu(RefSteps.row(currencies, R.id.reference_RecycleView, "US Dollar (USD)", R.id.relLayout), a.getString(R.string.addToFavorites));
            // Waits until the dollar has left this list before opening the next context menu, so
            // the second long-press hits a settled list.
            RefSteps.awaitRows(currencies, R.id.reference_RecycleView, rows -> !rows.contains("US Dollar (USD)"));
            RefSteps.contextMenu(RefSteps.row(currencies, R.id.reference_RecycleView, "Euro (EUR)", R.id.relLayout), a.getString(R.string.addToFavorites));
            PlanSteps.transaction(a, R.id.expense_Btn, "935", null, "Car", "Fuel");
            Fragment list = PlanSteps.gateThenFreeGold(a, R.id.nav_budgets);

            // a dollar budget over three months from last month, and a euro budget for this month inside it
            PlanSteps.click(list, R.id.add_fabView);
            PlanSteps.click(screen(), "Car");
            PlanSteps.click(screen(), "Fuel");
            Fragment budget = screen();
            PlanSteps.calc(a, "100");
            PlanSteps.click(budget, R.id.currency_Btn);
            PlanSteps.click(screen(), "US Dollar (USD)");
            PlanSteps.click(budget, R.id.beginPeriod_Btn);
            PlanSteps.pickDate(a, monthDay(-1, 1));
            PlanSteps.click(budget, R.id.countPeriod_textView);
            // A count of 3 from the first of last month covers last, this and next month, so this
            // month lies inside the dollar budget.
            PlanSteps.count(a, "3");
            PlanSteps.click(budget, R.id.save_imageView);
            PlanSteps.click(screen(), R.id.add_fabView);
            PlanSteps.click(screen(), "Car");
            PlanSteps.click(screen(), "Fuel");
            budget = screen();
            PlanSteps.calc(a, "100");
            PlanSteps.click(budget, R.id.currency_Btn);
            PlanSteps.click(screen(), "Euro (EUR)");
            PlanSteps.click(budget, R.id.save_imageView);
            assertEquals(2, PlanSteps.count("select * from doc_Budget"));

            // each budget shows the 935 roubles in its own currency
            list = screen();
            // With the rates above, 935 / 93.5 = 10, so the dollar row is found by its fact $10
            // against a $100 plan; 935 / 103.4 ≈ 9.0425 shows as €9.04 against €100.
            assertRow(PlanSteps.row(list, "$10"), "Car");
            assertRow(PlanSteps.row(list, "€100"), "Car", "€9.04");
        } finally {
            bank.stop();
        }
    }

    @Test
    public void limitsFollowSpendingHereAndOnMainScreenEditAndDelete() {
        a = PlanSteps.start();
        PlanSteps.transaction(a, R.id.expense_Btn, "250", null, "Car", "Fuel");
        PlanSteps.transaction(a, R.id.expense_Btn, "400", null, "Eating out");
        Fragment list = PlanSteps.nav(a, R.id.nav_limits);

        // a limit with no amount is not saved
        PlanSteps.click(list, R.id.add_fabView);
        Fragment limit = screen();
        PlanSteps.click(limit, R.id.save_imageView);
        // A red hint on the amount field is how the editor marks the refusal; no limit row exists
        // afterwards.
        assertEquals(Color.RED, ((TextView) limit.getView().findViewById(R.id.amount_editText)).getCurrentHintTextColor());
        assertEquals(0, PlanSteps.count("select * from reg_Limits"));
        PlanSteps.click(limit, R.id.amount_editText);
        PlanSteps.calc(a, "1000");
        PlanSteps.click(limit, R.id.save_imageView);
        // The limit's fact is 250 + 400 = 650: every expense of the month counts, whatever its
        // category.
        assertRow(PlanSteps.row(screen(), "₽1,000"), "Actual: ₽650");

        // a second limit over the same month is refused; next month in BYN is kept
        PlanSteps.click(list, R.id.add_fabView);
        limit = screen();
        PlanSteps.click(limit, R.id.amount_editText);
        PlanSteps.calc(a, "500");
        PlanSteps.click(limit, R.id.save_imageView);
        // A second limit over the same month is refused with a warning, while the same editor,
        // moved to next month and to BYN, saves; with no spending there its fact is 0.
        assertToast(R.string.limits_warning);
        PlanSteps.click(limit, R.id.beginPeriod_Btn);
        PlanSteps.pickDate(a, monthDay(1, 1));
        PlanSteps.click(limit, R.id.endPeriod_Btn);
        PlanSteps.pickDate(a, monthDay(1, -1));
        PlanSteps.click(limit, R.id.currency_Btn);
        PlanSteps.click(screen(), "Belarusian Ruble (BYN)");
        PlanSteps.click(limit, R.id.save_imageView);
        assertRow(PlanSteps.row(screen(), "500 BYN"), "Actual: 0 BYN");

        // new spending shows against the current limit on the main screen's card, which opens the list
        PlanSteps.transaction(a, R.id.expense_Btn, "100", null, "Eating out");
        // The new 100 raises the current limit's fact from 650 to 750; the main screen card shows
        // 750 of 1000 as 75% and 250 left as 25%.
        assertEquals(750, PlanSteps.amount("select fact from reg_Limits where value = 1000"), 0);
        Host.until(() -> Host.texts(a.findViewById(R.id.limit_cardView)).contains("Actual: 750(75%). Left: 250(25%)"), 10000);
        a.findViewById(R.id.limit_cardView).performClick();
        list = screen();
        // Tapping the card must open the limits list itself, not another fragment.
        assertTrue(list instanceof LimitsListFragment);

        // edit from the row, delete from the context menu and from the editor
        PlanSteps.click(list, "₽1,000");
        limit = screen();
        PlanSteps.click(limit, R.id.amount_editText);
        PlanSteps.calc(a, "2000");
        PlanSteps.click(limit, R.id.save_imageView);
        // Raising the amount to 2000 keeps the fact at 750, because spending is not recomputed
        // from the limit's value.
        assertRow(PlanSteps.row(screen(), "₽2,000"), "Actual: ₽750");
        PlanSteps.contextMenu(screen(), "₽2,000", a.getString(R.string.delete));
        assertToast(R.string.limit_deleted);
        // Only the BYN limit is left; deleting it from its own editor empties the table.
        assertEquals(1, PlanSteps.count("select * from reg_Limits"));
        PlanSteps.click(screen(), "500 BYN");
        PlanSteps.click(screen(), R.id.delete_imageView);
        assertEquals(0, PlanSteps.count("select * from reg_Limits"));
    }

    /**
     * Creates a contact through the agent picker's add button, saves it and picks it; take selects
     * the borrow radio button, otherwise the editor's default direction stays. Needs the debts
     * list to be the current screen and a to be set.
     */
    private void newDebt(String agent, boolean take, String amount) {
        PlanSteps.click(screen(), R.id.add_fabView);
        Fragment debt = screen();
        PlanSteps.click(debt, R.id.agent_textView);
        PlanSteps.click(screen(), R.id.add_fabView);
        PlanSteps.type(screen(), R.id.name_editText, agent);
        PlanSteps.click(screen(), R.id.save_imageView);
        PlanSteps.click(screen(), agent);
        if (take)
            PlanSteps.click(debt, R.id.takeLoan_radioButton);
        PlanSteps.click(debt, R.id.account_textView);
        PlanSteps.click(screen(), "Wallet");
        PlanSteps.click(debt, R.id.amount_textView);
        PlanSteps.calc(a, amount);
        PlanSteps.menu(a, R.id.menu_item_save);
    }

    /**
     * Opens a debt record from the given button, pays it from Wallet and saves; a null amount
     * leaves whatever amount the editor already holds, which the Olga case relies on to repay in
     * full.
     */
    private void record(int button, String amount) {
        PlanSteps.click(screen(), button);
        Fragment record = screen();
        PlanSteps.click(record, R.id.account_textView);
        PlanSteps.click(screen(), "Wallet");
        if (amount != null) {
            PlanSteps.click(record, R.id.amount_textView);
            PlanSteps.calc(a, amount);
        }
        PlanSteps.click(record, R.id.save_imageView);
        assertToast(R.string.saved);
    }

    private double balance(String account) {
        // Debt contacts are rows of ref_Accounts too, so the same query reads both Wallet and a
        // contact's balance.
        return PlanSteps.amount("select value from ref_Accounts where name = ?", account);
    }

    @Test
    public void debtsLendBorrowRecordsHistorySettingsClosedAndDelete() {
        a = PlanSteps.start();
        PlanSteps.gateThenFreeGold(a, R.id.nav_debts);

        // a new debt with no contact, account or amount is not saved
        PlanSteps.click(screen(), R.id.add_fabView);
        // One save with nothing filled raises three toasts: contact and account are checked with
        // showedToast, and the amount message, shown last, with assertToast.
        PlanSteps.menu(a, R.id.menu_item_save);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.empty_agent)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.empty_account)));
        assertToast(R.string.empty_amount);
        assertEquals(0, PlanSteps.count("select * from doc_Debt"));

        PlanSteps.nav(a, R.id.nav_debts);
        newDebt("Ivan", false, "1000");
        newDebt("Olga", true, "500");
        // Lending 1000 to Ivan takes Wallet to -1000 and borrowing 500 from Olga brings it back to
        // -500, while Ivan's own account holds 1000.
        assertEquals(-500, balance("Wallet"), 0);
        assertEquals(1000, balance("Ivan"), 0);

        // increase and reduce Ivan's debt, each moving the Wallet; three records in the history
        PlanSteps.click(screen(), "Ivan");
        record(R.id.increaseInDebt_button, "200");
        record(R.id.reductionOfDebt_button, "300");
        Fragment debt = screen();
        PlanSteps.await(debt, "₽900");
        // Ivan's debt is 1000 + 200 - 300 = 900, and Wallet is -500 - 200 + 300 = -400.
        assertEquals(900, balance("Ivan"), 0);
        assertEquals(-400, balance("Wallet"), 0);
        PlanSteps.click(debt, R.id.showHistory_button);
        // The history holds the opening debt plus the two records, so the list has three laid-out
        // children.
        assertEquals(3, ((RecyclerView) debt.getView().findViewById(R.id.recordsDebt_recycleView)).getChildCount());

        // settings: hide Ivan's debt from the main screen
        PlanSteps.click(debt, R.id.settings_imageView);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.hideFroMainScreen_checkBox).performClick();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's choice reaches the database only after the debt itself is saved, where the
        // flag reads "1".
        PlanSteps.menu(a, R.id.menu_item_save);
        assertEquals("1", PlanSteps.value("select hide_from_main_screen from ref_Accounts where name = 'Ivan'"));

        // Olga is repaid in full: the debt closes and shows only with "show closed"
        PlanSteps.click(screen(), "Olga");
        record(R.id.reductionOfDebt_button, null);
        PlanSteps.menu(a, R.id.menu_item_save);
        Fragment list = screen();
        PlanSteps.awaitGone(list, "Olga");
        // Repaying Olga's 500 moves Wallet from -400 to -900, and her closed debt shows only with
        // closed debts shown.
        assertEquals(-900, balance("Wallet"), 0);
        PlanSteps.menu(a, R.id.action_show_closed);
        PlanSteps.await(list, "Olga");

        // deleting Ivan's debt takes its records and account with it
        PlanSteps.contextMenu(list, "Ivan", a.getString(R.string.delete));
        PlanSteps.awaitGone(list, "Ivan");
        assertEquals(1, PlanSteps.count("select * from doc_Debt"));
        // Ivan's records leave with his debt, so only Olga's two records remain; removing his
        // -1000 - 200 + 300 from Wallet's -900 brings it to 0.
        assertEquals(2, PlanSteps.count("select * from reg_Records_debt"));
        assertEquals(0, PlanSteps.count("select * from ref_Accounts where name = 'Ivan'"));
        assertEquals(0, balance("Wallet"), 0);
    }

    /**
     * Sets name, target and a finish on the last day of the month twelve months ahead; a null
     * currency keeps the editor's default, and each account is linked by its own add-and-pick
     * round before saving through the menu.
     */
    private void newGoal(String name, String amount, String currency, String... accounts) {
        PlanSteps.click(screen(), R.id.add_fabView);
        Fragment goal = screen();
        PlanSteps.type(goal, R.id.name_editText, name);
        PlanSteps.click(goal, R.id.saveUp_textView);
        PlanSteps.calc(a, amount);
        PlanSteps.click(goal, R.id.finishDate_Btn);
        PlanSteps.pickDate(a, monthDay(12, -1));
        if (currency != null) {
            PlanSteps.click(goal, R.id.currency1_textView);
            PlanSteps.click(screen(), currency);
        }
        for (String account : accounts) {
            PlanSteps.click(goal, R.id.add_fabView);
            PlanSteps.click(screen(), account);
        }
        PlanSteps.menu(a, R.id.menu_item_save);
    }

    @Test
    public void goalsProgressFollowsLinkedAccountsEditAndDelete() {
        a = PlanSteps.start();
        PlanSteps.transaction(a, R.id.income_Btn, "3000", null, "Salary");
        Fragment list = PlanSteps.gateThenFreeGold(a, R.id.nav_goals);

        // a new goal with no name is not saved
        PlanSteps.click(list, R.id.add_fabView);
        Fragment goal = screen();
        PlanSteps.menu(a, R.id.menu_item_save);
        // A red name hint is how the refusal shows; no goal document exists afterwards.
        assertEquals(Color.RED, ((TextView) goal.getView().findViewById(R.id.name_editText)).getCurrentHintTextColor());
        assertEquals(0, PlanSteps.count("select * from doc_Goal"));

        // a second account "Card" with 2000, made from the goal's account picker
        PlanSteps.click(goal, R.id.add_fabView);
        PlanSteps.click(screen(), R.id.add_fabView);
        Fragment account = screen();
        PlanSteps.type(account, R.id.accountName_editText, "Card");
        PlanSteps.click(account, R.id.accountAmount_editText);
        PlanSteps.calc(a, "2000");
        PlanSteps.click(account, R.id.save_imageView);
        PlanSteps.nav(a, R.id.nav_goals);

        newGoal("Car fund", "5000", null, "Wallet", "Card");
        newGoal("Trip", "1000", "Belarusian Ruble (BYN)", "Card");
        list = screen();
        assertRow(PlanSteps.row(list, "Car fund"), "₽5,000");
        assertRow(PlanSteps.row(list, "Trip"), "1,000 BYN");

        // progress follows the linked accounts
        PlanSteps.transaction(a, R.id.expense_Btn, "500", null, "Eating out");
        list = PlanSteps.nav(a, R.id.nav_goals);
        // Car fund's progress is the sum of its linked accounts: Wallet's 2500 after the 500 spent
        // plus Card's 2000 gives ₽4,500 of ₽5,000.
        assertRow(PlanSteps.row(list, "Car fund"), "₽4,500", "₽5,000");

        // edit the target; delete the other goal from the context menu
        PlanSteps.click(list, "Car fund");
        PlanSteps.click(screen(), R.id.saveUp_textView);
        PlanSteps.calc(a, "6000");
        PlanSteps.menu(a, R.id.menu_item_save);
        // Changing the target to 6000 keeps the progress at ₽4,500.
        assertRow(PlanSteps.row(screen(), "Car fund"), "₽4,500", "₽6,000");
        PlanSteps.contextMenu(screen(), "Trip", a.getString(R.string.delete));
        assertToast(R.string.goal_deleted);
        assertEquals(1, PlanSteps.count("select * from doc_Goal"));
    }
}
