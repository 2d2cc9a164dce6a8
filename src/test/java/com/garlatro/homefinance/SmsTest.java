// SMS jobs: templates from inbox messages (list, create, show, delete, menu) and incoming SMS into transactions with a notification.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.gui.activities.ConfigActivity;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.garlatro.homefinance.main.utils.sms.SMSSettingsFragment;
import com.garlatro.homefinance.main.utils.sms.list.SMSListFragment;
import com.garlatro.homefinance.main.utils.sms.list.SMSTemplateListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test fills the fake inbox through SmsSteps.phone() and then works the SMS screen as a
 * user. Results are checked in the database tables, the toasts, the screen texts and the posted
 * notifications.
 */
public class SmsTest extends AppTest {

    /**
     * CAFE and SHOP come from sender 900; DRUGS and DRUGS2 come from 4545. The two DRUGS texts
     * differ only in their numbers, so one template reads both.
     */
    private static final String CAFE = "VISA1234 13:10 Pokupka 1200.00 RUB KAFE Balans: 8800 RUB";
    private static final String SHOP = "VISA1234 12:05 Pokupka 250.50 RUB MAGNIT Balans: 10000 RUB";
    private static final String DRUGS = "Oplata. Karta *5678. Summa 300 RUB. APTEKA. Uspeshno. Dostupno 5000 RUB";
    private static final String DRUGS2 = "Oplata. Karta *5678. Summa 700 RUB. APTEKA. Uspeshno. Dostupno 4300 RUB";

    /** The phone's inbox with messages from two banks, an hour to ten minutes old. */
    private static SmsSteps.Inbox inbox() {
        // The messages are 60, 30, 20 and 10 minutes old (3600000, 1800000, 1200000 and 600000
        // ms). The inbox sorts by date DESC when no order is given, so DRUGS2 comes before DRUGS.
        SmsSteps.Inbox inbox = SmsSteps.phone();
        long now = System.currentTimeMillis();
        inbox.receive("900", SHOP, now - 3600000);
        inbox.receive("900", CAFE, now - 1800000);
        inbox.receive("4545", DRUGS, now - 1200000);
        inbox.receive("4545", DRUGS2, now - 600000);
        return inbox;
    }

    private static MainActivity goldOnSmsScreen() {
        // The free gold week is taken before the SMS screen is opened. Without it, the add button
        // offers a subscription instead, as the no-gold test checks.
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        SmsSteps.goldWeek(a);
        SmsSteps.drawer(a, R.id.nav_sms);
        return a;
    }

    /** The card template of bank 900, set up on its cafe message as a user marks it. */
    private static void cafeTemplate(MainActivity a) {
        // The bank 900 message containing "1200.00" is CAFE. Five parts are marked, then the
        // account and category are bound, and saving stores the template.
        SmsSteps.openSettings(a, "900", "1200.00");
        SmsSteps.mark(a, R.id.transactionType, "Pokupka");
        SmsSteps.mark(a, R.id.card, "VISA1234");
        SmsSteps.mark(a, R.id.amount, "1200.00");
        SmsSteps.mark(a, R.id.currency, "RUB");
        SmsSteps.mark(a, R.id.category, "KAFE");
        SmsSteps.pick(a, R.id.account_textView, "Wallet");
        SmsSteps.pick(a, R.id.category_textView, "Eating out");
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
    }
    /**
     * Each row is amount, account, category and SMS text. Ordering by t.amount is numeric in the
     * asserts, for example 75 before 99.9 before 560, and -150 before 300.
     */
    private static List<String> transactions() {
        return Host.rows("select t.amount, a.name, c.name, t.textSMS from doc_transaction t"
                + " join ref_Accounts a on a._id = t.account_id join ref_Categories c on c._id = t.category_id order by t.amount");
    }

    private static Object screen(MainActivity a) {
        // The fragment in the master container is the screen the user currently sees.
        return a.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification manager shadow records every notification posted, so counts grow across
        // the steps of a test.
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void templateFromAnInboxMessageListsTheBankMessagesCreatesShowsAndDeletes() {
        // The inbox is filled before the app starts. The list still says "No messages" because no
        // template exists yet.
        inbox();
        MainActivity a = goldOnSmsScreen();
        assertTrue(Host.screenTexts(a).contains("No messages"));

        SmsSteps.tap(a, a.findViewById(R.id.add_fabView));
        // The dialog lists senders, and tapping 4545 lists its messages newest first, matching the
        // inbox times.
        assertEquals(Arrays.asList("4545", "900"), Host.texts(SmsSteps.dialogList()));
        SmsSteps.tap(a, SmsSteps.row(SmsSteps.dialogList(), "4545"));
        assertEquals(Arrays.asList(DRUGS2, DRUGS), Host.texts(SmsSteps.dialogList()));
        SmsSteps.tap(a, SmsSteps.row(SmsSteps.dialogList(), "Summa 300"));
        assertTrue(screen(a) instanceof SMSSettingsFragment);

        // mistake: no amount marked
        SmsSteps.mark(a, R.id.transactionType, "Oplata");
        SmsSteps.mark(a, R.id.card, "*5678");
        SmsSteps.mark(a, R.id.currency, "RUB");
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
        assertEquals("Не выделена сумма платежа", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(a) instanceof SMSSettingsFragment);
        assertEquals(0, Host.rows("select * from sms_Template").size());

        SmsSteps.mark(a, R.id.amount, "300");
        SmsSteps.mark(a, R.id.category, "APTEKA");
        SmsSteps.pick(a, R.id.account_textView, "Wallet");
        SmsSteps.pick(a, R.id.category_textView, "Medical");
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
        assertTrue(screen(a) instanceof SMSListFragment);
        // The template string follows where the parts sit in the message, not the order they were
        // marked. Currency was marked before amount, but "Summa 300 RUB" puts the amount first, so
        // {amount} comes before {currency}.
        assertEquals(Arrays.asList("4545|*5678|Oplata|2|{type}{card}{amount}{currency}{category}|Wallet"),
                Host.rows("select bank, card, type, transaction_type_id, template, a.name from sms_Template t join ref_Accounts a on a._id = t.account_id"));
        assertEquals(Arrays.asList("APTEKA|Medical"), Host.rows("select text, c.name from sms_Categories s join ref_Categories c on c._id = s.category_id"));

        RecyclerView list = a.findViewById(R.id.listRV);
        // Calling row first waits until the list has bound its rows before their texts are read.
        SmsSteps.row(list, DRUGS);
        List<String> shown = Host.texts(list);
        // Both 4545 messages are shown with their parsed category and amount. CAFE is missing
        // because no template reads sender 900.
        assertTrue(shown.toString(), shown.contains(DRUGS) && shown.contains(DRUGS2) && shown.contains("Medical ₽300") && shown.contains("Expense: Wallet"));
        assertFalse(shown.contains(CAFE));

        // Creating a transaction from DRUGS2 stores 700. Only that row's create button goes GONE,
        // while DRUGS keeps its own.
        SmsSteps.tap(a, SmsSteps.row(list, DRUGS2).findViewById(R.id.createTransaction_textView));
        assertEquals("Transaction saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("700|Wallet|Medical|" + DRUGS2), transactions());
        assertEquals(View.GONE, SmsSteps.row(list, DRUGS2).findViewById(R.id.createTransaction_textView).getVisibility());
        assertEquals(View.VISIBLE, SmsSteps.row(list, DRUGS).findViewById(R.id.createTransaction_textView).getVisibility());

        // Popup item 0 opens the template screen. The decor view is laid out so its fields are
        // bound before their texts are read.
        SmsSteps.popupItem(a, SmsSteps.row(list, DRUGS).findViewById(R.id.popupMenu_TextView), 0);
        assertTrue(screen(a) instanceof SMSTemplateListFragment);
        SmsSteps.layout(a.getWindow().getDecorView());
        List<String> template = Host.screenTexts(a);
        assertTrue(template.toString(), template.containsAll(Arrays.asList("Oplata", "*5678", "Wallet", "300", "RUB", "APTEKA", "Medical")));
        // Deleting removes the sms_Template row, and the template's type text leaves the screen.
        SmsSteps.tap(a, a.findViewById(R.id.delete_textView));
        assertEquals(0, Host.rows("select * from sms_Template").size());
        assertFalse(Host.screenTexts(a).contains("Oplata"));
    }

    @Test
    public void menuDisablesParsingOfIncomingSmsAndDeletesAllTemplates() {
        SmsSteps.Inbox inbox = inbox();
        MainActivity a = goldOnSmsScreen();
        cafeTemplate(a);
        assertTrue(Host.texts(a.findViewById(R.id.listRV)).containsAll(Arrays.asList(CAFE, SHOP)));

        shadowOf(a).clickMenuItem(R.id.menu_item_disable_parsing);
        // The menu item stores its flag in the "pref" shared preferences. The assert reads that
        // value directly.
        assertTrue(a.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("pref_key_disable_parsing", false));
        SmsSteps.receive(inbox, "900", "VISA1234 18:45 Pokupka 560.00 RUB KAFE Balans: 8240.00 RUB");
        SmsSteps.runService(SmsSteps.startedSmsService());
        // The sleep and idle give any background parsing time to finish, so no transaction or
        // notification proves that nothing ran.
        Host.sleep(300);
        Host.idle();
        assertEquals(0, transactions().size());
        assertEquals(0, notifications().size());

        shadowOf(a).clickMenuItem(R.id.menu_item_delete_parsing);
        // The union of the three tables is empty, so the delete item clears templates, category
        // texts and success texts together.
        assertEquals(0, Host.rows("select card from sms_Template union all select text from sms_Categories union all select text from sms_Success").size());
        assertTrue(Host.screenTexts(a).contains("No messages"));
    }

    @Test
    public void incomingSmsBecomesATransactionWhoseNotificationOpensIt() {
        SmsSteps.Inbox inbox = inbox();
        MainActivity a = goldOnSmsScreen();
        cafeTemplate(a);

        // a long message, delivered in two parts
        String body = "VISA1234 18:45 Pokupka 560.00 RUB KAFE SHOKOLADNITSA MOSKVA Balans: 8240.00 RUB";
        // The body is 79 characters, over the 70 that fit one part. SmsSteps.pdus sends (79+66)/67
        // = 2 parts of 67 and 12 characters.
        SmsSteps.receive(inbox, "900", body);
        Intent service = SmsSteps.startedSmsService();
        // The service is started with the whole body, so the two parts were joined before parsing.
        assertEquals(body, service.getStringExtra("sms_body"));
        SmsSteps.runService(service);
        // The service works on its own, so the test polls for up to 10000 ms until the one
        // notification is posted.
        Host.until(() -> notifications().size() == 1, 10000);
        assertEquals(Arrays.asList("560|Wallet|Eating out|" + body), transactions());
        Notification n = notifications().get(0);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The assert message names the channel id, so a failure shows which channel was missing
        // from the manager.
        assertNotNull("channel " + n.getChannelId() + " created", nm.getNotificationChannel(n.getChannelId()));
        assertEquals("Expense: Wallet", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Eating out ₽560", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a second message and its notification; the first notification still opens the first transaction
        String second = "VISA1234 18:50 Pokupka 75.00 RUB KAFE Balans: 8165.00 RUB";
        SmsSteps.receive(inbox, "900", second);
        SmsSteps.runService(SmsSteps.startedSmsService());
        Host.until(() -> notifications().size() == 2, 10000);
        try {
            // PendingIntent.send throws a checked exception, and it is rethrown as an
            // AssertionError so the test fails with its cause.
            n.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The started activity is caught within 1000 ms and launched. Its texts must show the 560
        // transaction even though a newer notification exists.
        ConfigActivity opened = Host.launch(ConfigActivity.class, Host.waitForStartedActivity(1000)).get();
        assertTrue(opened.getFragmentManager().findFragmentById(R.id.masterFragmentContainer) instanceof TransactionFragment);
        assertTrue(Host.screenTexts(opened).containsAll(Arrays.asList("560", "Wallet", "Eating out")));

        // mistake: a message of the bank that no template reads; the service waits, then rescans the inbox
        String before = Host.rows("select value from Constants where name = 'sms_pars_last_time'").toString();
        SmsSteps.receive(inbox, "900", "Vhod v Sberbank Online 19:02");
        SmsSteps.runService(SmsSteps.startedSmsService());
        // Each poll advances the main looper by 10 seconds to pass the service's wait, up to 20000
        // ms. It stops when sms_pars_last_time changes.
        Host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return !before.equals(Host.rows("select value from Constants where name = 'sms_pars_last_time'").toString());
        }, 20000);
        // The unread message added nothing: the counts are still 2 transactions and 2
        // notifications.
        assertEquals(2, transactions().size());
        assertEquals(2, notifications().size());

        // a message that arrives while the app is closed is picked up at the next start; older ones are not
        inbox.receive("900", "VISA1234 20:15 Pokupka 99.90 RUB KAFE Balans: 8140.10 RUB", System.currentTimeMillis());
        // The message was only stored, with no broadcast, so only the scan at restart can find it.
        // 99.90 is saved as 99.9.
        Host.reset();
        Host.start();
        assertEquals(Arrays.asList("75|Wallet|Eating out|" + second, "99.9|Wallet|Eating out|VISA1234 20:15 Pokupka 99.90 RUB KAFE Balans: 8140.10 RUB",
                "560|Wallet|Eating out|" + body), transactions());
        // The older CAFE and SHOP inbox messages match the template but produce no transaction, so
        // the count is 3, not 5.
        assertEquals(3, notifications().size());

        // a message that ends with its amount, with no currency after it
        String last = "VISA1234 20:40 Pokupka KAFE 120.00";
        SmsSteps.receive(inbox, "900", last);
        SmsSteps.runService(SmsSteps.startedSmsService());
        Host.until(() -> notifications().size() == 4, 10000);
        // contains is used because the earlier transactions are still in the table.
        assertTrue(transactions().contains("120|Wallet|Eating out|" + last));
    }

    @Test
    public void incomingSmsWithTheCurrencyBeforeAThousandsAmountBecomesATransaction() {
        SmsSteps.Inbox inbox = SmsSteps.phone();
        // This message is ten minutes old when the app starts, so it is listed in the dialog for
        // template setup.
        inbox.receive("7700", "Oplata. Karta *3456. Summa RUB 450.00. APTEKA. Dostupno RUB 9 550.00", System.currentTimeMillis() - 600000);
        MainActivity a = goldOnSmsScreen();
        SmsSteps.openSettings(a, "7700", "450.00");
        SmsSteps.mark(a, R.id.transactionType, "Oplata");
        SmsSteps.mark(a, R.id.card, "*3456");
        SmsSteps.mark(a, R.id.currency, "RUB");
        SmsSteps.mark(a, R.id.amount, "450.00");
        SmsSteps.mark(a, R.id.category, "APTEKA");
        SmsSteps.pick(a, R.id.account_textView, "Wallet");
        SmsSteps.pick(a, R.id.category_textView, "Medical");
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
        // "RUB 450.00" puts the currency before the amount in the message, so {currency} precedes
        // {amount} even though the amount was marked last.
        assertEquals(Arrays.asList("{type}{card}{currency}{amount}{category}"), Host.rows("select template from sms_Template"));

        // the amount has a thousands space
        String body = "Oplata. Karta *3456. Summa RUB 1 200.00. APTEKA. Dostupno RUB 8 350.00";
        SmsSteps.receive(inbox, "7700", body);
        SmsSteps.runService(SmsSteps.startedSmsService());
        Host.until(() -> notifications().size() == 1, 10000);
        // "1 200.00" is read with the space as a thousands separator, so 1200 is stored.
        assertEquals(Arrays.asList("1200|Wallet|Medical|" + body), transactions());
    }

    @Test
    public void incomingSmsOfAnotherShopOrWithTheAmountFirstBecomesATransaction() {
        SmsSteps.Inbox inbox = SmsSteps.phone();
        inbox.receive("7800", "Pokupka APTEKA 300 RUB Karta *1234", System.currentTimeMillis() - 600000);
        inbox.receive("7900", "300.00 RUB Pokupka Karta *1234", System.currentTimeMillis() - 500000);
        MainActivity a = goldOnSmsScreen();
        SmsSteps.openSettings(a, "7800", "APTEKA");
        SmsSteps.mark(a, R.id.transactionType, "Pokupka");
        SmsSteps.mark(a, R.id.category, "APTEKA");
        SmsSteps.mark(a, R.id.amount, "300");
        SmsSteps.mark(a, R.id.currency, "RUB");
        SmsSteps.mark(a, R.id.card, "*1234");
        SmsSteps.pick(a, R.id.account_textView, "Wallet");
        SmsSteps.pick(a, R.id.category_textView, "Medical");
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
        // In "Pokupka APTEKA 300 RUB Karta *1234" the marked parts appear as type, category,
        // amount, currency, card, which gives this template order.
        assertEquals(Arrays.asList("{type}{category}{amount}{currency}{card}"), Host.rows("select template from sms_Template"));

        // a shop that no category text names: the amount is searched from the type, which is there
        String body = "Pokupka KAFE 450 RUB Karta *1234";
        SmsSteps.receive(inbox, "7800", body);
        SmsSteps.runService(SmsSteps.startedSmsService());
        Host.until(() -> notifications().size() == 1, 10000);
        // KAFE matches no stored category text, so the transaction falls into "Not distributed"
        // with amount 450.
        assertEquals(Arrays.asList("450|Wallet|Not distributed|" + body), transactions());

        // a bank that puts the amount first: nothing before it, so the whole text is searched
        SmsSteps.openSettings(a, "7900", "Pokupka");
        SmsSteps.mark(a, R.id.amount, "300.00");
        SmsSteps.mark(a, R.id.currency, "RUB");
        SmsSteps.mark(a, R.id.transactionType, "Pokupka");
        SmsSteps.mark(a, R.id.card, "*1234");
        SmsSteps.pick(a, R.id.account_textView, "Wallet");
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
        String first = "75.50 RUB Pokupka Karta *1234";
        SmsSteps.receive(inbox, "7900", first);
        SmsSteps.runService(SmsSteps.startedSmsService());
        Host.until(() -> notifications().size() == 2, 10000);
        // "75.50" is stored as 75.5. Ordering by amount puts it before the earlier 450 row.
        assertEquals(Arrays.asList("75.5|Wallet|Not distributed|" + first, "450|Wallet|Not distributed|" + body), transactions());
    }

    @Test
    public void withoutGoldSetupOffersTheSubscriptionAndIncomingSmsIsIgnored() {
        SmsSteps.Inbox inbox = inbox();
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        SmsSteps.drawer(a, R.id.nav_sms);
        SmsSteps.tap(a, a.findViewById(R.id.add_fabView));
        // The latest alert dialog is the subscription offer. The bank dialog fragment, found by
        // its tag, was never added.
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(buy.getWindow().getDecorView()).contains("Subscription needed"));
        assertNull(a.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.bank"));

        SmsSteps.receive(inbox, "900", "VISA1234 18:45 Pokupka 560.00 RUB KAFE Balans: 8240.00 RUB");
        // startedSmsService returns null when no SmsService start was recorded, so without gold
        // the broadcast starts nothing.
        assertNull(SmsSteps.startedSmsService());
    }

    @Test
    public void successTextsDecideWhetherAndWithWhichSignATransactionIsSaved() {
        SmsSteps.Inbox inbox = SmsSteps.phone();
        long now = System.currentTimeMillis();
        String failed = "Oplata. Karta *5678. Summa 700 RUB. APTEKA. Otkaz.";
        String cancelled = "Oplata. Karta *5678. Summa 150 RUB. APTEKA. Otmena.";
        // The messages are 3, 2 and 1 seconds old, and all use the same format.
        inbox.receive("4545", DRUGS, now - 3000);
        inbox.receive("4545", failed, now - 2000);
        inbox.receive("4545", cancelled, now - 1000);
        MainActivity a = goldOnSmsScreen();

        SmsSteps.openSettings(a, "4545", "Summa 300");
        SmsSteps.mark(a, R.id.transactionType, "Oplata");
        SmsSteps.mark(a, R.id.card, "*5678");
        SmsSteps.mark(a, R.id.amount, "300");
        SmsSteps.mark(a, R.id.currency, "RUB");
        SmsSteps.mark(a, R.id.category, "APTEKA");
        // The success text of the first template is "Uspeshno". The other two messages get their
        // own success texts in the loop below.
        SmsSteps.mark(a, R.id.successKey_textView, "Uspeshno");
        SmsSteps.pick(a, R.id.account_textView, "Wallet");
        SmsSteps.pick(a, R.id.category_textView, "Medical");
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));

        // Each row holds a message, its amount, its success text and the position picked in the
        // success-key list.
        String[][] others = {{failed, "700", "Otkaz", "1"}, {cancelled, "150", "Otmena", "2"}};
        for (String[] other : others) {
            SmsSteps.openSettings(a, "4545", other[0]);
            // texts known from the saved template are marked already
            assertTrue(Host.screenTexts(a).containsAll(Arrays.asList("Oplata", "*5678", "Wallet", "APTEKA", "Medical")));
            SmsSteps.mark(a, R.id.amount, other[1]);
            SmsSteps.mark(a, R.id.currency, "RUB");
            SmsSteps.mark(a, R.id.successKey_textView, other[2]);
            SmsSteps.tap(a, a.findViewById(R.id.successKey));
            ListView keys = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            int key = Integer.parseInt(other[3]);
            // performItemClick needs a row view, so one is built from the adapter at the picked
            // position, 1 or 2.
            keys.performItemClick(keys.getAdapter().getView(key, null, keys), key, key);
            SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
        }
        // The stored keys are Uspeshno 0, Otkaz 1 and Otmena 2, read back ordered by text.
        assertEquals(Arrays.asList("Otkaz|1", "Otmena|2", "Uspeshno|0"), Host.rows("select text, successKey from sms_Success order by text"));

        RecyclerView list = a.findViewById(R.id.listRV);
        for (String body : new String[]{DRUGS, failed, cancelled})
            SmsSteps.tap(a, SmsSteps.row(list, body).findViewById(R.id.createTransaction_textView));
        assertEquals("Transaction saved", ShadowToast.getTextOfLatestToast());
        // The table shows the effect of each key: key 0 saved DRUGS as 300, key 2 saved the
        // cancelled message as -150, and key 1 saved no row for the failed one.
        assertEquals(Arrays.asList("-150|Wallet|Medical|" + cancelled, "300|Wallet|Medical|" + DRUGS), transactions());
    }
}
