// Cloud account and cloud data sync (Gold), run from the app's start against the stand-in Firebase servers.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.firebase.Acc;
import com.garlatro.homefinance.main.firebase.Ag;
import com.garlatro.homefinance.main.firebase.Bdgt;
import com.garlatro.homefinance.main.firebase.Cat;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.firebase.Cur;
import com.garlatro.homefinance.main.firebase.Dbt;
import com.garlatro.homefinance.main.firebase.Gls;
import com.garlatro.homefinance.main.firebase.Lmt;
import com.garlatro.homefinance.main.firebase.RecDebts;
import com.garlatro.homefinance.main.firebase.Trans;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.ChangePasswordFBFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.CreateFBAccountFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.DeleteAccountFBFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.ForgotPasswordFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.LoginFBFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.SyncFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.garlatro.homefinance.SyncSteps.click;
import static com.garlatro.homefinance.SyncSteps.cloud;
import static com.garlatro.homefinance.SyncSteps.cloudRef;
import static com.garlatro.homefinance.SyncSteps.current;
import static com.garlatro.homefinance.SyncSteps.one;
import static com.garlatro.homefinance.SyncSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test drives the app's own screens through SyncSteps, then compares local SQLite rows with
 * cloud values under users/<uid>/<version>/.
 */
public class SyncTest extends AppTest {

    @Before
    public void emptyCloud() {
        // Runs before each test. It nulls the FirebaseAuth and FirebaseDatabase singletons, so no
        // test sees users or data left by an earlier one.
        SyncSteps.emptyCloud();
    }

    @Test
    public void accountIsCreatedLoggedOutInChangedResetAndDeleted() {
        MainActivity a = SyncSteps.start(true);
        SyncSteps.createCloudAccount(a, "ann@example.com", "secret1", "secret2");
        // A repeat password that differs is refused with the badPassword toast, and the
        // create-account screen stays open.
        assertEquals(a.getString(R.string.badPassword), ShadowToast.getTextOfLatestToast());
        assertTrue(current(a) instanceof CreateFBAccountFragment);
        type(a, R.id.repeatPassword_editText, "secret1");
        click(a, R.id.createAccount_Button);
        assertTrue(current(a) instanceof SyncFragment);
        // A successful sign-up stores the password in pref_fb under pref_key_password.
        assertEquals("secret1", pref(a).getString("pref_key_password", null));
        String uid = FirebaseAuth.getInstance().getUid();
        // Waits for NewSync to read "true", the same signal createCloudAccountAndUpload waits on,
        // before logging out.
        Host.until(() -> "true".equals(DbConstants.getValue("NewSync")), 30000);

        click(a, R.id.logout_Button);
        assertTrue(current(a) instanceof LoginFBFragment);
        // Logout keeps only the email in pref_fb; the password key is removed, not set to empty.
        assertEquals("{pref_key_email=ann@example.com}", pref(a).getAll().toString());
        type(a, R.id.password_editText, "wrong");
        click(a, R.id.signIn_Button);
        // alert() gives the dialog's texts in order, message then button, and closes the dialog.
        assertEquals("[The password is wrong., OK]", alert());
        assertTrue(current(a) instanceof LoginFBFragment);
        type(a, R.id.password_editText, "secret1");
        click(a, R.id.signIn_Button);
        assertTrue(current(a) instanceof SyncFragment);
        assertEquals("secret1", pref(a).getString("pref_key_password", null));

        click(a, R.id.changePassword_Button);
        assertTrue(current(a) instanceof ChangePasswordFBFragment);
        // a wrong old password changes nothing
        typePasswords(a, "wrong", "secret3");
        click(a, R.id.changePassword_Button);
        // This message carries the exception's class name, unlike the sign-in error above.
        assertEquals("[java.lang.Exception: The password is wrong., OK]", alert());
        assertTrue(current(a) instanceof ChangePasswordFBFragment);
        assertEquals("secret1", pref(a).getString("pref_key_password", null));
        typePasswords(a, "secret1", "secret2");
        click(a, R.id.changePassword_Button);
        assertEquals("[" + a.getString(R.string.successChangingPassword) + ", OK]", alert());
        assertTrue(current(a) instanceof SyncFragment);
        assertEquals("secret2", pref(a).getString("pref_key_password", null));
        // the answer comes after the screen is left: the change is kept and shown
        click(a, R.id.changePassword_Button);
        typePasswords(a, "secret2", "secret3");
        // The back stack is popped right after the tap, so this checks that a result arriving
        // after the change-password screen is gone still stores the new password and shows the
        // success alert.
        leaveBeforeTheAnswer(a, R.id.changePassword_Button);
        assertEquals("[" + a.getString(R.string.successChangingPassword) + ", OK]", alert());
        assertTrue(current(a) instanceof SyncFragment);
        assertEquals("secret3", pref(a).getString("pref_key_password", null));

        click(a, R.id.logout_Button);
        click(a, R.id.forgotPassword_textView);
        assertTrue(current(a) instanceof ForgotPasswordFragment);
        type(a, R.id.email_editText, "");
        click(a, R.id.createAccount_Button);
        // An empty email keeps the forgot-password screen open.
        assertTrue(current(a) instanceof ForgotPasswordFragment);
        type(a, R.id.email_editText, "bob@example.com");
        click(a, R.id.createAccount_Button);
        // An unknown email gives the failure alert. The known email below gives the success alert
        // and returns to login.
        assertEquals("[Не удалось сбросить пароль!, OK]", alert());
        type(a, R.id.email_editText, "ann@example.com");
        click(a, R.id.createAccount_Button);
        assertEquals("[На ваш почтовый ящик выслан временный пароль!, OK]", alert());
        assertTrue(current(a) instanceof LoginFBFragment);
        click(a, R.id.forgotPassword_textView);
        // Same reset request, but the screen is left first; the success alert must still appear.
        leaveBeforeTheAnswer(a, R.id.createAccount_Button);
        assertEquals("[На ваш почтовый ящик выслан временный пароль!, OK]", alert());
        assertTrue(current(a) instanceof LoginFBFragment);

        type(a, R.id.password_editText, "secret3");
        click(a, R.id.signIn_Button);
        click(a, R.id.deleteAccount_Button);
        assertTrue(current(a) instanceof DeleteAccountFBFragment);
        type(a, R.id.password_editText, "secret1");
        click(a, R.id.deleteAccount_Button);
        // A wrong password on the delete screen gives the incorrectPasswordLogin toast rather than
        // an alert.
        assertEquals(a.getString(R.string.incorrectPasswordLogin), ShadowToast.getTextOfLatestToast());
        type(a, R.id.password_editText, "secret3");
        leaveBeforeTheAnswer(a, R.id.deleteAccount_Button);
        assertEquals("[" + a.getString(R.string.accountFBDeleted) + ", OK]", alert());
        assertTrue(current(a) instanceof LoginFBFragment);
        // After deletion both keys remain but hold empty strings, unlike after logout, where only
        // the email key was left.
        assertEquals("{pref_key_email=, pref_key_password=}", pref(a).getAll().toString());
        // The whole users/<uid> node is gone from the cloud.
        assertNull(cloud("users/" + uid));
        type(a, R.id.email_editText, "ann@example.com");
        type(a, R.id.password_editText, "secret3");
        click(a, R.id.signIn_Button);
        // The sign-in account itself is deleted too, so the same credentials now fail with the
        // no-user message.
        assertEquals("[There is no user with this email address., OK]", alert());
    }

    @Test
    public void withoutGoldTheSyncScreenRefuses() {
        MainActivity a = SyncSteps.start(false);
        SyncSteps.nav(a, R.id.nav_sync);
        type(a, R.id.email_editText, "ann@example.com");
        type(a, R.id.password_editText, "secret1");
        click(a, R.id.createAccount_textView);
        // Without the free gold week, tapping create account shows the not-available alert, keeps
        // the login screen and signs no one in.
        assertEquals("[" + a.getString(R.string.functionality_not_available_title) + ", "
                + a.getString(R.string.functionality_not_available_text) + ", OK]", alert());
        assertTrue(current(a) instanceof LoginFBFragment);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void localDataGoesUpWholeAndLaterChangesThroughTheQueue() {
        MainActivity a = SyncSteps.start(true);
        SyncSteps.addAccount(a, "Card");
        SyncSteps.newExpense(a, 2);
        click(a, R.id.save_imageView);
        // Saving before a category is picked is refused with the empty_category toast, and the
        // expense stays open for finishExpense.
        assertEquals(a.getString(R.string.empty_category), ShadowToast.getTextOfLatestToast());
        // newExpense(a, 2) pressed 2 and then 0, so this saves an amount of 20. The 1 and 1 are
        // list positions for the category and the account.
        SyncSteps.finishExpense(a, 1, 1);
        SyncSteps.newExpense(a, 3);
        SyncSteps.finishExpense(a, 3, 0);
        // The amounts 20 and 30 are unique, so each query finds exactly one transaction id.
        String tx20 = one("select _id from doc_transaction where amount = 20");
        String tx30 = one("select _id from doc_transaction where amount = 30");

        String uid = SyncSteps.createCloudAccountAndUpload(a);
        // Version 1 is the path the first full upload writes under.
        String v = "users/" + uid + "/1/";
        assertEquals("1", cloud("users/" + uid + "/version"));
        // field() collects one field from every child and sorts it, so the cloud's order does not
        // matter. Here b holds account names and f holds transaction amounts.
        assertEquals(Arrays.asList("Card", "Wallet"), field(v + "references/accounts", "b"));
        assertEquals(Arrays.asList(20.0, 30.0), field(v + "docs/transactions", "f"));
        // The transaction's a field holds a category id; that category's b field must be Charity.
        assertEquals("Charity", cloud(v + "references/categories/" + cloud(v + "docs/transactions/" + tx20 + "/a") + "/b"));
        String currency = (String) cloud(v + "references/accounts/" + one("select _id from ref_Accounts where name = 'Card'") + "/c");
        // The account's c field is a currency id, and that currency's c field in the cloud must
        // equal the local short_name.
        assertEquals(one("select short_name from ref_Currency where _id = ?", currency), cloud(v + "references/currencies/" + currency + "/c"));
        // Each uploaded record gets a changedObjects entry whose b is the type; 4 is the type for
        // transactions, the same number push() uses below.
        assertEquals(4L, cloud(v + "changedObjects/" + tx20 + "/b"));

        long pressed = System.currentTimeMillis();
        click(a, R.id.sync_Button);
        // pressed is taken before the tap, so a change time a for tx30 of at least pressed shows
        // that the manual sync rewrote the entry. SendDataMax gone from DbConstants is the second
        // condition.
        Host.until(() -> (Long) cloud(v + "changedObjects/" + tx30 + "/a") >= pressed
                && DbConstants.getValue("SendDataMax") == null, 30000);

        SyncSteps.newExpense(a, 4);
        SyncSteps.finishExpense(a, 4, 0);
        String tx40 = one("select _id from doc_transaction where amount = 40");
        // A later change goes through the ObjectsFB table: the wait ends once the record is in the
        // cloud and that table is empty.
        Host.until(() -> cloud(v + "docs/transactions/" + tx40) != null && Host.rows("select _id from ObjectsFB").isEmpty(), 15000);

        SyncSteps.nav(a, R.id.nav_transactions);
        // Row 1 is the transaction the next assertions expect to be tx30.
        SyncSteps.pickRow(a, R.id.transaction_RecycleView, 1);
        click(a, R.id.delete_imageView);
        assertNull(one("select _id from doc_transaction where _id = ?", tx30));
        Host.until(() -> cloud(v + "docs/transactions/" + tx30) == null, 15000);
        // Deletion leaves a removeObject marker that holds the record's type, 4 for a transaction.
        assertEquals(4L, cloud(v + "removeObject/" + tx30));
        assertEquals(Arrays.asList(20.0, 40.0), field(v + "docs/transactions", "f"));
    }

    @Test
    public void changesFromAnotherDeviceArriveAndANewVersionReloads() {
        MainActivity a = SyncSteps.start(true);
        String uid = SyncSteps.createCloudAccountAndUpload(a);
        // Runs the background service the app asked to start, so the cloud writes below are
        // handled as another device's changes.
        SyncSteps.runStartedService(a);
        String v = "users/" + uid + "/1/";
        String cur = one("select currency_id from ref_Accounts");
        String cat = one("select _id from ref_Categories where name = 'Charity'");
        // t is the base change time. Each push uses a later time (t+1, t+2, and so on), so every
        // change is newer than the one before.
        long t = System.currentTimeMillis();

        // Accounts use type 0, and transactions use 4 below, the numbers the upload itself wrote.
        push(v, "references/accounts", "acc-bank", new Acc(false, "Bank", cur, null, null, "salary", false, null, false, false), 0, t);
        arrives("select name, description from ref_Accounts where _id = 'acc-bank'", "Bank|salary");
        push(v, "docs/transactions", "tx-1", new Trans(cat, "acc-bank", null, 2, t, 12.5, 0, "lunch", null, false, false), 4, t + 1);
        arrives("select amount, description, category_id from doc_transaction where _id = 'tx-1'", "12.5|lunch|" + cat);
        push(v, "docs/transactions", "tx-2", new Trans(cat, "acc-bank", null, 2, t, 7.5, 0, "bus", null, false, false), 4, t + 2);
        arrives("select amount, account_id from doc_transaction where _id = 'tx-2'", "7.5|acc-bank");

        // a change entry whose record is missing leaves a deleted placeholder
        cloudRef(v + "changedObjects/acc-gone").setValue(new ChangedObjects(t + 3, 0));
        // A changedObjects entry with no record behind it makes the app add an account named
        // Unknown account, with deleted set to 1.
        arrives("select name, deleted from ref_Accounts where _id = 'acc-gone'", "Unknown account|1");

        cloudRef(v + "docs/transactions/tx-2").removeValue();
        cloudRef(v + "changedObjects/tx-2").removeValue();
        cloudRef(v + "removeObject/tx-2").setValue(4);
        // A remote delete: the record and its change entry are removed, then removeObject/tx-2 is
        // set to type 4, and the local row must disappear.
        arrives("select count(*) from doc_transaction where _id = 'tx-2'", "0");

        cloudRef("users/" + uid + "/version").setValue("2");
        push("users/" + uid + "/2/", "references/accounts", "acc-v2", new Acc(false, "Savings", cur, null, null, null, false, null, false, false), 0, t + 4);
        cloudRef("users/" + uid + "/1").removeValue();
        // After version becomes 2, with only Savings under /2/ and /1 removed, the local data must
        // match version 2 alone: only Savings, no transactions, and version_fb set to 2.
        arrives("select group_concat(name) from ref_Accounts", "Savings");
        assertEquals(Collections.emptyList(), Host.rows("select _id from doc_transaction"));
        assertEquals("2", DbConstants.getValue("version_fb"));
    }

    @Test
    public void everyRecordKindFromAnotherDeviceReachesItsTable() {
        MainActivity a = SyncSteps.start(true);
        String uid = SyncSteps.createCloudAccountAndUpload(a);
        SyncSteps.runStartedService(a);
        String v = "users/" + uid + "/1/";
        String cur = one("select currency_id from ref_Accounts");
        String acc = one("select _id from ref_Accounts");
        long t = System.currentTimeMillis();
        // One day in milliseconds: 24 × 60 × 60 × 1000.
        long day = 86400000L;

        // Type numbers used here for each kind: currencies 2, categories 1, agents 3, budgets 6,
        // limits 5, accounts 0, debts 7, debt records 8, goals 9.
        push(v, "references/currencies", "cur-x", new Cur("Test Dollar", "999", "TSD", "T$"), 2, t);
        arrives("select name, code, short_name from ref_Currency where _id = 'cur-x'", "Test Dollar|999|TSD");
        push(v, "references/categories", "cat-x", new Cat(false, 2, null, "Pets", null, "dogs", false), 1, t + 1);
        arrives("select name, transaction_type_id, description from ref_Categories where _id = 'cat-x'", "Pets|2|dogs");
        push(v, "references/agents", "ag-x", new Ag("Bob"), 3, t + 2);
        arrives("select name from ref_Agent where _id = 'ag-x'", "Bob");
        push(v, "docs/budgets", "bd-x", new Bdgt("cat-x", cur, 300, t - day, t + day, 3, 1), 6, t + 3);
        // end_period must hold exactly t + day. For example, t = 1000 gives 86401000.
        arrives("select category_id, amount, type_of_period, count_period, end_period from doc_Budget where _id = 'bd-x'",
                "cat-x|300|3|1|" + (t + day));
        push(v, "docs/limits", "lm-x", new Lmt(t - day, t + day, 500, cur, acc), 5, t + 4);
        arrives("select value, account_id, begin_period from reg_Limits where _id = 'lm-x'", "500|" + acc + "|" + (t - day));
        // a debt comes with its own account, as the device that made it sends both
        push(v, "references/accounts", "acc-x", new Acc(false, "Bob", cur, null, null, null, false, "db-x", false, false), 0, t + 5);
        arrives("select debt_id from ref_Accounts where _id = 'acc-x'", "db-x");
        // Pushed after acc-x, whose debt_id already names db-x.
        push(v, "docs/debts", "db-x", new Dbt("ag-x", 1, t, t + 10 * day, cur, 70, "lent"), 7, t + 6);
        arrives("select agent_id, type_id, end_date, description from doc_Debt where _id = 'db-x'", "ag-x|1|" + (t + 10 * day) + "|lent");
        push(v, "docs/recDebts", "rd-x", new RecDebts(acc, "db-x", t, 0, 70, "first"), 8, t + 7);
        arrives("select account_id, debt_id, type_id, description from reg_Records_debt where _id = 'rd-x'", acc + "|db-x|0|first");
        push(v, "docs/goals", "gl-x", new Gls("Bike", t + 10 * day, cur, 900, "red", null, acc + ","), 9, t + 8);
        // The goal's accounts column keeps the comma-ended list exactly as sent.
        arrives("select name, amount, description, accounts from doc_Goal where _id = 'gl-x'", "Bike|900|red|" + acc + ",");
    }

    @Test
    public void aSecondDeviceSigningInGetsEveryRecordWithoutALaterChange() {
        MainActivity a = SyncSteps.start(true);
        SyncSteps.addAccount(a, "Card");
        SyncSteps.newExpense(a, 2);
        // Three expenses (20, 30 and 40) across two accounts give the second device several rows
        // to match.
        SyncSteps.finishExpense(a, 1, 0);
        SyncSteps.newExpense(a, 3);
        SyncSteps.finishExpense(a, 3, 1);
        SyncSteps.newExpense(a, 4);
        SyncSteps.finishExpense(a, 1, 0);
        SyncSteps.createCloudAccountAndUpload(a);
        String accounts = "select name, value from ref_Accounts order by name";
        String transactions = "select amount, account_id, category_id from doc_transaction order by amount";
        // expected joins the account rows and the transaction rows in one list, in the same order
        // the polling check below builds.
        List<String> expected = Host.rows(accounts);
        expected.addAll(Host.rows(transactions));
        click(a, R.id.logout_Button);

        // a second phone: the app's data cleared, the cloud kept
        Host.reset();
        // Local databases and preferences are cleared, while the Firebase instances are left as
        // they are, so the cloud data from the first device stays.
        SyncSteps.clearAppData();
        MainActivity b = SyncSteps.start(true);
        SyncSteps.nav(b, R.id.nav_sync);
        type(b, R.id.email_editText, "ann@example.com");
        type(b, R.id.password_editText, "secret1");
        click(b, R.id.signIn_Button);
        SyncSteps.runStartedService(b);
        // The second device must reach the same rows from signing in alone; no further change is
        // pushed to prompt it.
        Host.until(() -> {
            List<String> got = Host.rows(accounts);
            got.addAll(Host.rows(transactions));
            return got.equals(expected);
        }, 20000);
    }

    /** Another device's write: the record, then its changedObjects entry. */
    private static void push(String version, String kind, String id, Object record, int type, long time) {
        cloudRef(version + kind + "/" + id).setValue(record);
        // ChangedObjects holds the change time and the record type. Writing it second means the
        // record already exists when the entry appears.
        cloudRef(version + "changedObjects/" + id).setValue(new ChangedObjects(time, type));
    }

    private static void arrives(String sql, String expected) {
        // The first column of the first row is compared as one string, with columns separated by |
        // as in "Bank|salary". An empty result gives null, which never matches.
        Host.until(() -> expected.equals(one(sql)), 10000);
    }

    private static List<Object> field(String path, String name) {
        List<Object> out = new ArrayList<>();
        // cloud() returns a map of children keyed by id, so values() are the records, and each
        // record is itself a map of fields.
        for (Object record : ((Map<?, ?>) cloud(path)).values())
            out.add(((Map<?, ?>) record).get(name));
        // Sorting by string form gives a fixed order: 20.0 before 30.0, and Card before Wallet.
        // Note that 100.0 would sort before 20.0.
        Collections.sort(out, (x, y) -> String.valueOf(x).compareTo(String.valueOf(y)));
        return out;
    }

    private static SharedPreferences pref(MainActivity a) {
        // pref_fb holds the pref_key_email and pref_key_password values the tests check.
        return a.getSharedPreferences("pref_fb", Context.MODE_PRIVATE);
    }

    /** Fills the change-password screen: the old password, then the new one twice. */
    private static void typePasswords(MainActivity a, String old, String next) {
        type(a, R.id.oldPassword_editText, old);
        type(a, R.id.password_editText, next);
        type(a, R.id.repeatPassword_editText, next);
    }

    /** Taps the button and goes back at once, before the cloud's answer is handled. */
    private static void leaveBeforeTheAnswer(MainActivity a, int button) {
        current(a).getView().findViewById(button).performClick();
        // The screen is popped before Host.idle lets the pending answer be handled.
        a.getFragmentManager().popBackStackImmediate();
        Host.idle();
    }

    /** Texts of the latest alert, which is then closed. */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String texts = Host.texts(dialog.getWindow().getDecorView()).toString();
        // The dialog is closed and the loop idled, so the test goes on with the dialog gone.
        dialog.dismiss();
        Host.idle();
        return texts;
    }
}
