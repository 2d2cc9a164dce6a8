// Widget jobs: the account widget (configure, balance, refresh, quick entry, delete, PIN) and the quick-entry widget.
package com.garlatro.homefinance;

import android.app.Activity;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.gui.activities.ConfigActivity;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.activities.SplashActivity;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.garlatro.homefinance.main.utils.widgets.AccountWidget;
import com.garlatro.homefinance.main.utils.widgets.MyWidget;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts from twoAccounts and drives the widgets through WidgetSteps, as a launcher
 * host would. It checks three things: the activity result, the widget_pref entries and the texts
 * the widget shows. The tests expect a Wallet account and the Salary and Eating out categories,
 * none of which they create.
 */
public class WidgetTest extends AppTest {

    /** Transactions entered by hand (opening balances left out): amount, type, account, category. */
    private static List<String> journal() {
        // Rows come back as "amount|type|account|category" strings, e.g. "250|1|Card|Salary". In
        // these tests type 1 is income and 2 is expense. The order by amount keeps the list stable
        // when a test saves more than one row.
        return Host.rows("select t.amount, t.transaction_type_id, a.name, c.name from doc_transaction t"
                + " join ref_Accounts a on a._id = t.account_id left join ref_Categories c on c._id = t.category_id"
                + " where t.transaction_type_id <> 4 order by t.amount");
    }

    /**
     * The whole widget_pref file is compared with empty or one-entry maps, so any extra key
     * written by the configure screen fails the test.
     */
    private static Map<String, ?> widgetPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("widget_pref", Context.MODE_PRIVATE).getAll();
    }

    /**
     * Ids are read as strings because the configure screen stores a string under
     * widget_account_<id>, and tap intents carry account_id as a string extra. get(0) throws if no
     * account has that name.
     */
    private static String accountId(String name) {
        return Host.rows("select _id from ref_Accounts where name = ?", name).get(0);
    }

    /** Picks the named row of the reference list once its loader has filled it. */
    private static void pick(Activity a, String name) {
        RecyclerView list = a.findViewById(R.id.reference_RecycleView);
        // Each poll lays the tree out again, because a RecyclerView creates row views only during
        // layout; without it the row texts would never appear.
        Host.until(() -> {
            SmsSteps.layout(list.getRootView());
            return Host.texts(list).contains(name);
        }, 5000);
        SmsSteps.tap(a, SmsSteps.row(list, name));
    }

    /**
     * The fragment in the master container is the screen the user sees, and tests check its class
     * to know which form a tap opened.
     */
    private static Object screen(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    /**
     * Card's 5000 is typed on the calculator, so the widget later shows it as ₽5,000.
     */
    private static MainActivity twoAccounts() {
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        WidgetSteps.account(a, "Card", "5000");
        return a;
    }

    @Test
    public void accountWidgetShowsTheChosenAccountRefreshesAndOpensQuickEntryForIt() {
        MainActivity a = twoAccounts();
        WidgetSteps.add(AccountWidget.class, 7);

        // mistake: the user leaves the configure screen without choosing
        ConfigActivity config = WidgetSteps.configure(7).get();
        WidgetSteps.back(config);
        assertTrue(config.isFinishing());
        // An abandoned configure screen must answer RESULT_CANCELED and store nothing, so the
        // widget stays without an account.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertEquals(Collections.emptyMap(), widgetPrefs());

        config = WidgetSteps.configure(7).get();
        SmsSteps.tap(config, config.findViewById(R.id.account_textView));
        // picker is a copy that is never reassigned, so the lambda can capture it; config itself
        // is reassigned above.
        ConfigActivity picker = config;
        // The account list must hold both accounts before a pick, hence the wait of up to 10000.
        Host.until(() -> Host.screenTexts(picker).containsAll(Arrays.asList("Wallet", "Card")), 10000);
        pick(config, "Card");
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The host reads EXTRA_APPWIDGET_ID from the result; the default 0 is
        // AppWidgetManager.INVALID_APPWIDGET_ID, so it would show the extra was missing.
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(Collections.singletonMap("widget_account_7", accountId("Card")), widgetPrefs());
        // The texts come in view order: account name, balance in roubles, then the three
        // quick-entry labels.
        assertEquals(Arrays.asList("Card", "₽5,000", "Income", "Expense", "Transfer"), Host.texts(WidgetSteps.view(7)));

        ConfigActivity quick = WidgetSteps.tap(7, R.id.income_textView);
        assertTrue(screen(quick) instanceof TransactionFragment);
        assertTrue(Host.screenTexts(quick).containsAll(Arrays.asList("Income", "Card")));
        WidgetSteps.calc(quick, "250");
        pick(quick, "Salary");
        SmsSteps.tap(quick, quick.findViewById(R.id.save_imageView));
        assertTrue(quick.isFinishing());
        assertEquals(Arrays.asList("250|1|Card|Salary"), journal());
        // 5000 plus the 250 income gives ₽5,250 with no further APPWIDGET_UPDATE sent by the test,
        // so saving from quick entry must refresh the widget itself.
        assertEquals(Arrays.asList("Card", "₽5,250", "Income", "Expense", "Transfer"), Host.texts(WidgetSteps.view(7)));

        // tapIntent only captures the started intent, so the expense extras are checked without
        // building the form.
        Intent expense = WidgetSteps.tapIntent(7, R.id.expense_textView);
        assertEquals(2, expense.getIntExtra("com.garlatro.homefinance.transaction_type_id", 0));
        assertEquals(accountId("Card"), expense.getStringExtra("com.garlatro.homefinance.account_id"));
        ConfigActivity transfer = WidgetSteps.tap(7, R.id.transfer_textView);
        List<String> form = Host.screenTexts(transfer);
        // The transfer form must show Card in exactly two places; on failure the message lists all
        // the screen texts.
        assertEquals(form.toString(), 2, Collections.frequency(form, "Card"));
        assertEquals(SplashActivity.class.getName(), WidgetSteps.tapIntent(7, R.id.app_imgView).getComponent().getClassName());

        WidgetSteps.remove(AccountWidget.class, 7);
        // Deleting the widget must drop its widget_account_7 key.
        assertEquals(Collections.emptyMap(), widgetPrefs());
    }

    @Test
    public void accountWidgetAsksThePinBeforeItStoresTheAccount() {
        MainActivity a = twoAccounts();
        SmsSteps.drawer(a, R.id.nav_settings_common);
        PreferenceFragment settings = (PreferenceFragment) screen(a);
        Preference pinPref = settings.findPreference("pref_key_pin_protection");
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Preference rows live in a ListView, so the PIN row is found by its adapter position and
        // clicked through the list.
        ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == pinPref)
                list.performItemClick(null, i, i);
        Host.idle();
        // The new PIN is typed twice, and both entries must match before OK stores it.
        DialogFragment newPin = (DialogFragment) a.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.password");
        ((EditText) newPin.getDialog().findViewById(R.id.pin_editText)).setText("1234");
        ((EditText) newPin.getDialog().findViewById(R.id.repeatPin_editText)).setText("1234");
        newPin.getDialog().findViewById(R.id.ok_Button).performClick();
        Host.idle();

        WidgetSteps.add(AccountWidget.class, 5);
        ConfigActivity config = WidgetSteps.configure(5).get();
        SmsSteps.tap(config, config.findViewById(R.id.account_textView));
        pick(config, "Wallet");
        // mistake: a wrong PIN
        WidgetSteps.pin(config, "com.garlatro.homefinance.calc", "1111");
        // The PIN prompt reuses the calculator dialog's tag, and its insert button confirms the
        // entry.
        DialogFragment ask = (DialogFragment) config.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        ask.getDialog().findViewById(R.id.insert_btn).performClick();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the configure screen open, and nothing is stored.
        assertFalse(config.isFinishing());
        assertEquals(Collections.emptyMap(), widgetPrefs());

        // CE is pressed once for each of the four wrong digits typed, before the right PIN goes
        // in.
        for (int i = 0; i < 4; i++)
            ask.getDialog().findViewById(R.id.btnCE).performClick();
        WidgetSteps.pin(config, "com.garlatro.homefinance.calc", "1234");
        // No insert tap follows here; the screen is expected to finish as soon as the right four
        // digits are in.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(Collections.singletonMap("widget_account_5", accountId("Wallet")), widgetPrefs());
        assertEquals("Wallet", Host.texts(WidgetSteps.view(5)).get(0));
    }

    @Test
    public void quickEntryWidgetOpensEachTypeAndTheSavedTransactionIsInTheJournal() {
        MainActivity a = twoAccounts();
        WidgetSteps.add(MyWidget.class, 9);
        // MyWidget has no account header, and adding it is enough to fill it, with no configure
        // step.
        assertEquals(Arrays.asList("Income", "Expense", "Transfer"), Host.texts(WidgetSteps.view(9)));
        assertEquals(1, WidgetSteps.tapIntent(9, R.id.income_textView).getIntExtra("com.garlatro.homefinance.transaction_type_id", 0));
        assertEquals(3, WidgetSteps.tapIntent(9, R.id.transfer_textView).getIntExtra("com.garlatro.homefinance.transaction_type_id", 0));

        ConfigActivity quick = WidgetSteps.tap(9, R.id.expense_textView);
        assertEquals("Expense", Host.screenTexts(quick).get(0));
        WidgetSteps.calc(quick, "300");
        // mistake: back out of the category list, then save
        WidgetSteps.back(quick);
        SmsSteps.tap(quick, quick.findViewById(R.id.save_imageView));
        // A save with no category shows a toast, keeps the form open and writes no row.
        assertEquals("Choose a category", ShadowToast.getTextOfLatestToast());
        assertFalse(quick.isFinishing());
        assertEquals(Collections.emptyList(), journal());

        SmsSteps.tap(quick, quick.findViewById(R.id.category_Btn));
        pick(quick, "Eating out");
        // The account is picked after the category, and the form must show the amount, account and
        // category together.
        pick(quick, "Wallet");
        assertTrue(Host.screenTexts(quick).containsAll(Arrays.asList("300", "Wallet", "Eating out")));
        SmsSteps.tap(quick, quick.findViewById(R.id.save_imageView));
        assertTrue(quick.isFinishing());
        assertEquals(Arrays.asList("300|2|Wallet|Eating out"), journal());

        SmsSteps.drawer(a, R.id.nav_transactions);
        // The layout pass gives the transaction list its row views, so their texts can be read.
        SmsSteps.layout(a.getWindow().getDecorView());
        List<String> list = Host.screenTexts(a);
        assertTrue(list.toString(), list.contains("Eating out"));
    }
}
