// Transactions, transfers, planned and repeating transactions, the journal, the Excel export and templates, run as a user runs them.
package com.garlatro.homefinance;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.docs.TemplateFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import static com.garlatro.homefinance.TransactionSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test drives MainActivity the way a user would, through the TransactionSteps helpers (drawer
 * items, taps on texts or ids, the calculator dialog), and then checks the outcome twice: on
 * screen, through screen() with a predicate, and in the database, through rows() and balance().
 * Amounts are traced from startWithTwoAccounts, which leaves Wallet in RUB at 0 and Card in USD at
 * 500.
 */
public class TransactionsTest extends AppTest {

    @Test
    public void incomeAndExpenseNewEditCopyDeleteMoveBalancesAndJournal() {
        MainActivity a = startWithTwoAccounts();
        // The category is passed as null, so the save must be refused. The toast and the
        // still-open TransactionFragment on the next lines check that, and the following steps
        // choose Gifts and save again.
        entry(a, R.id.expense_Btn, "120", "Wallet", null, "flowers");
        assertEquals("Choose a category", ShadowToast.getTextOfLatestToast());
        assertTrue(current(a) instanceof TransactionFragment);
        tapId(a, R.id.category_Btn);
        tap(a, "Gifts");
        tapId(a, R.id.save_imageView);
        entry(a, R.id.income_Btn, "300", "Card", "Salary", null);
        // Traced balances: Wallet is 0 - 120 = -120, and Card is 500 + 300 = 800.
        assertEquals("-120", balance("Wallet"));
        assertEquals("800", balance("Card"));

        drawer(a, R.id.nav_transactions);
        // screen() joins the visible texts with " | ", so "Salary | Card" means the account text
        // comes right after the category text. The amounts carry each account's own currency sign.
        Predicate<String> both = t -> t.contains("Salary | Card") && t.contains("$300")
                && t.contains("Gifts (flowers) | Wallet") && t.contains("₽120");
        // screen() keeps polling until the predicate holds or its deadline passes, so the assert
        // after it passes the screen text as the message, which shows what was on screen if it
        // fails.
        String journal = screen(a, both);
        assertTrue(journal, both.test(journal));

        // edit: another amount and another account
        tap(a, "Gifts (flowers)");
        // Tapping the amount field opens the calculator dialog that calc() looks up by tag. calc()
        // presses C first, so the old 120 is replaced and not added to.
        tapId(a, R.id.amount_editText);
        calc(a, "150");
        tapId(a, R.id.accountButton);
        tap(a, "Card");
        tapId(a, R.id.save_imageView);
        // Moving the edited expense to Card returns 120 to Wallet (-120 + 120 = 0). Card pays 150
        // (800 - 150 = 650).
        assertEquals("0", balance("Wallet"));
        assertEquals("650", balance("Card"));
        // the sync queue marks a new transaction 1 and an edited one 2
        assertEquals(Arrays.asList("1", "2"), rows("select o.transactions_type from ObjectsFB o join doc_transaction t on t._id = o._id where t.amount in (150, 300) order by t.amount desc"));

        // Copy opens a form filled from the row. Saving it adds a second 150 expense on Card, so
        // 650 - 150 = 500, and the query then finds two identical rows with transaction_type_id 2.
        rowMenu(a, "Gifts (flowers)", R.id.menu_item_copy_ctx);
        tapId(a, R.id.save_imageView);
        assertEquals("500", balance("Card"));
        assertEquals(Arrays.asList("150 flowers", "150 flowers"),
                rows("select amount, description from doc_transaction where transaction_type_id = 2"));

        // an amount of 0 saves nothing
        tap(a, "Salary");
        tapId(a, R.id.amount_editText);
        // An amount of 0 must leave the income as it was. Card staying at 500 proves the 300
        // income was not changed.
        calc(a, "0");
        tapId(a, R.id.save_imageView);
        assertEquals("500", balance("Card"));

        // Deleting the 300 income from the form and the copied 150 expense from the row menu gives
        // 500 - 300 + 150 = 350.
        tap(a, "Salary");
        tapId(a, R.id.delete_imageView);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        rowMenu(a, "Gifts (flowers)", R.id.menu_item_delete_ctx);
        assertEquals("Transaction deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("350", balance("Card"));
        // The journal reloads off the main thread, so this waits until Salary is gone from the
        // screen instead of reading the screen once.
        journal = screen(a, t -> !t.contains("Salary"));
        assertFalse(journal, journal.contains("Salary"));
        // Only the edited original expense is left after the copy is deleted.
        assertEquals(1, rows("select _id from doc_transaction where transaction_type_id = 2").size());

        // key orders that crashed the calculator: an operator after a lone minus or after "*-",
        // a digit after 0/0=, a dot after deleting the operator behind "1.5"
        tap(a, "Gifts (flowers)");
        // Each pair is a key sequence and the text the amount field must show after insert. calc()
        // clears first, so each case starts from an empty calculator.
        String[][] cases = {{"-*4+6", "6"}, {"5*-+2", "7"}, {"0/0=2", "2"}, {"1.5+<.", "1.5"}};
        for (String[] keys : cases) {
            tapId(a, R.id.amount_editText);
            calc(a, keys[0]);
            // keys[0] is the assertion message, so a failure names the key sequence that broke.
            assertEquals(keys[0], keys[1], ((EditText) view(a).findViewById(R.id.amount_editText)).getText().toString());
        }
    }

    @Test
    public void transferToAnotherCurrencyWithAmountReceived() {
        MainActivity a = startWithTwoAccounts();
        tapId(a, R.id.transfer_Btn);
        tapId(a, R.id.accountButton);
        tap(a, "Wallet");
        // no amount before both accounts are chosen
        tapId(a, R.id.amount_editText);
        // With only the source account chosen, tapping the amount must not open the calculator, so
        // no fragment carries the calculator's tag.
        assertNull(a.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc"));
        tapId(a, R.id.accountToButton);
        tap(a, "Card");
        tapId(a, R.id.amount_editText);
        // 1000 leaves Wallet in RUB and 12 arrives on Card in USD. So Wallet is 0 - 1000 = -1000
        // and Card is 500 + 12 = 512.
        calc(a, "1000");
        tapId(a, R.id.amountToText);
        calc(a, "12");
        tapId(a, R.id.save_imageView);

        assertEquals("-1000", balance("Wallet"));
        assertEquals("512", balance("Card"));
        drawer(a, R.id.nav_transactions);
        // The journal shows the transfer as "sent > received" with a thousands separator, hence
        // "₽1,000 > $12".
        String journal = screen(a, t -> t.contains("₽1,000 > $12"));
        assertTrue(journal, journal.contains("Wallet > Card") && journal.contains("₽1,000 > $12"));
    }

    @Test
    public void monthlyRepeatOfThreeIsPlannedAndPostedByHandAndByTheLoop() {
        // The controller is kept so that the activity can be paused, stopped and brought back
        // later, which lets the posting loop run.
        ActivityController<MainActivity> controller = start("RUB");
        MainActivity a = controller.get();
        tapId(a, R.id.expense_Btn);
        calc(a, "100");
        tapId(a, R.id.accountButton);
        tap(a, "Wallet");
        tapId(a, R.id.category_Btn);
        tap(a, "Gifts");
        tapId(a, R.id.repeat_imageView);
        View panel = view(a);
        tapId(panel, R.id.month_radioButton);
        tapId(panel, R.id.save_imageView);
        // Month mode with no day of the month chosen must be refused.
        assertEquals("Choose at least one day of the month", ShadowToast.getTextOfLatestToast());
        // This day is always in 1..28, so every month has it, and it never equals today. On the
        // 27th it gives 28; on the 31st it gives 31 % 28 + 1 = 4.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1;
        // The search is scoped to the month-day row because find() matches by containment, and a
        // short number like "1" would also match texts elsewhere on the screen.
        tap(panel.findViewById(R.id.monthDays_LL), String.valueOf(day));
        ((EditText) panel.findViewById(R.id.countRepeat_editText)).setText("3");
        tapId(panel, R.id.repeatAuto_SW);
        tapId(panel, R.id.save_imageView);

        // Each row reads "date plan auto", and the date is in epoch milliseconds.
        List<String> planned = rows("select date_transaction, plan, auto from doc_transaction order by date_transaction");
        assertEquals(3, planned.size());
        Calendar first = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(Long.parseLong(planned.get(i).split(" ")[0]));
            assertEquals(day, date.get(Calendar.DAY_OF_MONTH));
            // With the auto switch on, all three occurrences are planned (plan 1) and auto-posted
            // (auto 1).
            assertTrue(planned.get(i).endsWith(" 1 1"));
            if (i == 0)
                first = date;
            else
                assertEquals(i, (date.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + date.get(Calendar.MONTH) - first.get(Calendar.MONTH));
        }
        // Planned rows do not touch the balance until they are posted.
        assertEquals("0", balance("Wallet"));

        drawer(a, R.id.nav_transactions);
        ((TabLayout) a.findViewById(R.id.tabsTransactionKind)).getTabAt(1).select();
        // The first occurrence can fall in the next period. If the list does not show Gifts before
        // screen() gives up, this moves one period ahead.
        if (!screen(a, t -> t.contains("Gifts")).contains("Gifts"))
            tapId(a, R.id.next_period_imageView);
        tap(a, "Gifts");
        // A planned row's form shows the done button, and pressing it posts the 100: 0 - 100 =
        // -100.
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.done_imageView).getVisibility());
        tapId(a, R.id.done_imageView);
        assertEquals("-100", balance("Wallet"));

        // the next one is moved to yesterday; the loop posts it when the app comes back
        tapId(a, R.id.next_period_imageView);
        tap(a, "Gifts");
        tapId(a, R.id.dateButton);
        // The date dialog is found by its tag "date". Setting the date and pressing its positive
        // button moves this occurrence to yesterday.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("date")).getDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        tapId(a, R.id.save_imageView);
        // After the save, exactly one row is still planned and auto, and it is dated before now,
        // so it is due.
        assertEquals("1", rows("select count(*) from doc_transaction where plan = 1 and auto = 1 and date_transaction < ?",
                String.valueOf(System.currentTimeMillis())).get(0));
        // Pausing and stopping, then restarting and resuming, brings the activity back. The due
        // row must then be posted without a tap, so this waits until Wallet reaches -100 - 100 =
        // -200.
        controller.pause().stop();
        controller.restart().resume();
        Host.until(() -> "-200".equals(balance("Wallet")), 10000);
        // Two rows are posted (plan 0), and the third occurrence is still planned.
        assertEquals(Arrays.asList("0", "0", "1"), rows("select plan from doc_transaction order by plan"));
    }

    @Test
    public void weeklyRepeatFallsOnTheChosenWeekdays() {
        MainActivity a = start("RUB").get();
        // This first expense is posted, not planned. The plan = 1 query below leaves it out.
        entry(a, R.id.expense_Btn, "10", "Wallet", "Gifts", null);
        tapId(a, R.id.expense_Btn);
        tapId(a, R.id.repeat_imageView);
        View panel = view(a);
        tapId(panel, R.id.week_radioButton);
        // Both Monday and Wednesday are chosen, so the four occurrences may fall on either day.
        tap(panel.findViewById(R.id.weekDays_LL), "Mon");
        tap(panel.findViewById(R.id.weekDays_LL), "Wed");
        ((EditText) panel.findViewById(R.id.countRepeat_editText)).setText("4");
        tapId(panel, R.id.save_imageView);

        List<String> dates = rows("select date_transaction from doc_transaction where plan = 1 order by date_transaction");
        // countRepeat 4 yields four planned rows, and each one must land on one of the two chosen
        // weekdays.
        assertEquals(4, dates.size());
        for (String date : dates) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.parseLong(date));
            int weekday = c.get(Calendar.DAY_OF_WEEK);
            assertTrue(date, weekday == Calendar.MONDAY || weekday == Calendar.WEDNESDAY);
        }
    }

    @Test
    public void journalTypeSearchFilterPeriodTotalsAndContextMenu() {
        MainActivity a = startWithTwoAccounts();
        entry(a, R.id.expense_Btn, "120", "Wallet", "Gifts", "flowers");
        entry(a, R.id.income_Btn, "300", "Card", "Salary", null);
        drawer(a, R.id.nav_transactions);

        Spinner type = a.findViewById(R.id.toolbar_spinner);
        // The predicate expects spinner position 2 to list only the expense, with its total of
        // 120.
        type.setSelection(2);
        Predicate<String> expenses = t -> t.contains("Total: 120") && t.contains("flowers") && !t.contains("Salary");
        String journal = screen(a, expenses);
        assertTrue(journal, expenses.test(journal));
        shadowOf(a).clickMenuItem(R.id.menu_item_search);
        ((EditText) view(a).findViewById(R.id.search_editText)).setText("zzz");
        journal = screen(a, t -> t.contains("Total: 0") && t.contains("No records"));
        assertTrue(journal, journal.contains("Total: 0") && journal.contains("No records"));
        // Clicking search a second time is followed by a check that both rows show again, so the
        // search text no longer filters once the type is set back to position 0.
        shadowOf(a).clickMenuItem(R.id.menu_item_search);
        type.setSelection(0);
        journal = screen(a, t -> t.contains("flowers") && t.contains("Salary"));
        assertTrue(journal, journal.contains("flowers") && journal.contains("Salary"));

        shadowOf(a).clickMenuItem(R.id.menu_item_filter);
        // After "Wallet" is picked under Accounts, the journal must keep the Card income and hide
        // the Wallet expense. popBackStackImmediate returns from the account list before OK is
        // pressed.
        tap(a, "Accounts");
        tap(a, "Wallet");
        a.getFragmentManager().popBackStackImmediate();
        tapId(a, R.id.ok_Button);
        journal = screen(a, t -> t.contains("Salary") && !t.contains("flowers"));
        assertTrue(journal, journal.contains("Salary") && !journal.contains("flowers"));

        tapId(a, R.id.period_textView);
        // The period dialog is found by its tag. Year mode must label the period with the current
        // year, and the Salary row must directly follow that label in the joined screen text.
        AlertDialog period = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.choose_type_of_period")).getDialog();
        period.findViewById(R.id.year_radioButton).performClick();
        period.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String year = " " + Calendar.getInstance().get(Calendar.YEAR) + " | Salary";
        journal = screen(a, t -> t.contains(year));
        assertTrue(journal, journal.contains(year));

        // Copying the 300 income raises Card to 800 + 300 = 1100. Deleting one Salary row brings
        // it back to 800, and a single 300 is left beside the 120.
        rowMenu(a, "Salary", R.id.menu_item_copy_ctx);
        tapId(a, R.id.save_imageView);
        assertEquals("1100", balance("Card"));
        rowMenu(a, "Salary", R.id.menu_item_delete_ctx);
        assertEquals("800", balance("Card"));
        assertEquals(Arrays.asList("120", "300"), rows("select amount from doc_transaction where transaction_type_id in (1, 2) order by amount"));
    }

    @Test
    public void exportToExcelWritesTheJournalRows() throws Exception {
        MainActivity a = startWithTwoAccounts();
        // The same expense and cross-currency transfer as the earlier tests, so the export has
        // known rows to write.
        entry(a, R.id.expense_Btn, "120", "Wallet", "Gifts", "flowers");
        tapId(a, R.id.transfer_Btn);
        tapId(a, R.id.accountButton);
        tap(a, "Wallet");
        tapId(a, R.id.accountToButton);
        tap(a, "Card");
        tapId(a, R.id.amount_editText);
        calc(a, "1000");
        tapId(a, R.id.amountToText);
        calc(a, "12");
        tapId(a, R.id.save_imageView);
        drawer(a, R.id.nav_transactions);
        String journal = screen(a, t -> t.contains("flowers") && t.contains("Wallet > Card"));

        File folder = new File(Environment.getExternalStorageDirectory(), "Home-Finance.org/Excel");
        shadowOf(a).clickMenuItem(R.id.menu_item_export_to_excel);
        Host.sleep(500);
        Host.idle();
        // Without WRITE_EXTERNAL_STORAGE the export must write nothing, so the folder is missing
        // or empty.
        assertFalse(folder.exists() && folder.list().length > 0);

        // Once the permission is granted, the export runs and this waits up to 10 s for an
        // AlertDialog whose texts contain "exported".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(a).clickMenuItem(R.id.menu_item_export_to_excel);
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("exported"), 10000);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The dialog shows the full path of the single file that was written.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(files[0].getAbsolutePath()));
        assertTrue(files[0].getName(), files[0].getName().startsWith("All transactions ") && files[0].getName().endsWith(".xls"));

        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        assertEquals("MyShoppingList", sheet.getName());
        // Four rows: a header plus three data rows. Data starts at row 1.
        assertEquals(4, sheet.getRows());
        List<String> lines = new ArrayList<>();
        for (int r = 1; r < 4; r++) {
            List<String> cells = new ArrayList<>();
            for (Cell cell : sheet.getRow(r))
                cells.add(cell.getContents());
            lines.add(String.join(";", cells));
            // The first cell of each data row must also appear on the journal screen.
            assertTrue(journal.contains(cells.get(0)));
        }
        // The cells are joined with ";" to compare them as one line. The rows come in the order
        // transfer, expense, opening balance, and the empty cells of the expense sit where the
        // received amount and currency go.
        assertTrue(lines.get(0), lines.get(0).contains(";Transfer;Wallet;Card;1000;RUB;12;USD"));
        assertTrue(lines.get(1), lines.get(1).endsWith(";Expense;Wallet;Gifts;120;RUB;;;flowers"));
        assertTrue(lines.get(2), lines.get(2).contains(";Opening balance;Card;;500;USD"));
    }

    @Test
    public void templatesCreateUseCopyDeleteAndFromAJournalRow() {
        MainActivity a = startWithTwoAccounts();
        // Card pays 45: 500 - 45 = 455.
        entry(a, R.id.expense_Btn, "45", "Card", "Charity", null);
        drawer(a, R.id.nav_transactions);
        // A template is made straight from the journal row through its context menu.
        rowMenu(a, "Charity", R.id.menu_item_create_template_ctx);
        assertEquals("Template created", ShadowToast.getTextOfLatestToast());

        drawer(a, R.id.nav_templates);
        tapId(a, R.id.add_fabView);
        ((EditText) view(a).findViewById(R.id.name_editText)).setText("Rent");
        tapId(a, R.id.amount_editText);
        calc(a, "700");
        tapId(a, R.id.accountButton);
        tap(a, "Wallet");
        tapId(a, R.id.save_imageView);
        // As with transactions, a template with no category is refused until Medical is chosen.
        assertEquals("Choose a category", ShadowToast.getTextOfLatestToast());
        tapId(a, R.id.category_Btn);
        tap(a, "Medical");
        tapId(a, R.id.save_imageView);
        String list = screen(a, t -> t.contains("Rent | Medical"));
        assertTrue(list, list.contains("Charity") && list.contains("Rent | Medical"));

        // "Use" posts the template at once: Wallet goes from 0 to -700.
        rowMenu(a, "Rent", R.id.menu_item_use_ctx);
        assertEquals("-700", balance("Wallet"));
        rowMenu(a, "Rent", R.id.menu_item_copy_ctx);
        tapId(a, R.id.save_imageView);
        // Opening the Charity template and pressing use posts another 45 from Card: 455 - 45 =
        // 410.
        tap(a, "Charity");
        tapId(a, R.id.use_imageView);
        assertEquals("410", balance("Card"));
        rowMenu(a, "Charity", R.id.menu_item_delete_ctx);
        assertEquals("Template deleted", ShadowToast.getTextOfLatestToast());
        // The copy left two Rent templates, and the Charity template was deleted.
        assertEquals(Arrays.asList("Rent 700", "Rent 700"), rows("select name, amount from doc_template"));
        // 45 twice (typed, then from the template) and 700 from Rent.
        assertEquals(Arrays.asList("45", "45", "700"),
                rows("select amount from doc_transaction where transaction_type_id = 2 order by amount"));

        // an expense template in a foreign currency, then its account picked again
        tap(a, "Rent");
        tapId(a, R.id.currency_textView);
        // The currency list row is matched by "(EUR)". The form must stay on TemplateFragment with
        // EUR shown.
        tap(a, "(EUR)");
        assertTrue(current(a) instanceof TemplateFragment);
        assertEquals("EUR", ((TextView) view(a).findViewById(R.id.currency_textView)).getText().toString());
        tapId(a, R.id.accountButton);
        tap(a, "Wallet");
        // Choosing the account again must keep the chosen currency, not reset it to the account's
        // own currency.
        assertTrue(current(a) instanceof TemplateFragment);
        assertEquals("EUR", ((TextView) view(a).findViewById(R.id.currency_textView)).getText().toString());
        tapId(a, R.id.save_imageView);
        // The left join yields null for the template with no currency. Ordering by short_name desc
        // puts that null last in SQLite, so the edited Rent comes first with EUR.
        assertEquals(Arrays.asList("Rent|EUR", "Rent|null"), Host.rows("select t.name, c.short_name from doc_template t"
                + " left join ref_Currency c on c._id = t.currency_id order by c.short_name desc"));
    }
}
