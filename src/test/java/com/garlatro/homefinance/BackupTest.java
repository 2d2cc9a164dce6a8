// Backups as a user makes them: local backup, restore and delete; automatic backup and pruning at start; Google Drive sign-in and sync pass.
package com.garlatro.homefinance;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.settings.BackupFragment;
import com.garlatro.homefinance.main.objects.FileBackup;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.google.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the backup screens as a user would, with AppTest giving each test a fresh process. Each
 * test starts the app with a main currency, opens the backup fragment from the drawer and works
 * through its views, context menus and preference list. Results are read from files in the backup
 * folder, toast texts, SQL counts and, for Drive, a private field of the activity. The restart
 * helper resets the host and launches again while files and settings stay, so tests can check what
 * the app does at start.
 */
public class BackupTest extends AppTest {

    /**
     * Milliseconds in one day, used to age a backup file by ten days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Runs before each test's app start, so the backup folder can be written from the first
     * screen.
     */
    @Before
    public void phone() {
        // what the phone gives: storage granted and mounted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void localBackupRestoreAndDelete() throws Exception {
        // A first start with roubles as the main currency.
        MainActivity activity = firstStart();
        File dir = backupDir();
        BackupFragment backups = openBackups(activity);

        createBackup(backups, "first");
        createBackup(backups, "");  // the mistake: no name, the file is named by its date alone
        // list() gives no set order; after sorting, the unnamed file comes first because its name
        // starts with a space, which sorts before letters.
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0], files[0].startsWith(" ") && files[0].endsWith(".bk"));
        assertTrue(files[1], files[1].startsWith("first ") && files[1].endsWith(".bk"));
        // A .bk file is a zip that holds an entry with the same name but a .bak extension.
        try (ZipFile zip = new ZipFile(new File(dir, files[1]))) {
            assertNotNull(zip.getEntry(files[1].replace(".bk", ".bak")));
        }
        List<String> names = rowNames(backups);
        assertEquals(2, names.size());
        // The list's row order is not assumed: whichever row starts with "first " is the named
        // backup.
        int first = names.get(0).startsWith("first ") ? 0 : 1;
        // A row shows the file name without ".bk" and with each "_" turned back into ":".
        assertEquals(files[1].replace(".bk", "").replace("_", ":"), names.get(first));

        // a transaction after the backup
        Account account = new Account(true);
        account.setName("Safe");
        account.setCurrency(AppManager.getMainCurrency());
        account.save(true);
        // Saved after the backup was taken, so a restore of that backup must remove it again.
        Transaction transaction = new Transaction(true);
        transaction.setTransactionType(TransactionType.OPENING_BALANCE);
        transaction.setAccount(account);
        transaction.setAmount(250);
        transaction.save(true);
        assertEquals(1, count("doc_transaction"));

        // A restore reloads the main currency: afterwards it is a different object with the same
        // id.
        Currency mainBefore = AppManager.getMainCurrency();
        contextMenu(backups, first, "Restore");
        assertEquals("Data restored", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("doc_transaction"));
        assertEquals(0, count("ref_Accounts where name = 'Safe'"));
        assertNotSame(mainBefore, AppManager.getMainCurrency());
        assertEquals(mainBefore.getId(), AppManager.getMainCurrency().getId());
        // Restoring leaves both backup files in place.
        assertEquals(2, dir.list().length);

        // Deletes row 0, whichever file that is; the one row left must match the one file left.
        contextMenu(backups, 0, "Delete");
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dir.list().length);
        assertEquals(1, rowNames(backups).size());
        assertEquals(dir.list()[0].replace(".bk", "").replace("_", ":"), rowNames(backups).get(0));

        // a broken backup file (not a zip) in the folder is refused and the data stays
        Files.write(new File(dir, "broken.bk").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // Reopening the fragment reloads its list, so the new file shows as a row named "broken".
        backups = openBackups(activity);
        // A snapshot of the accounts, to show that a failed restore changes nothing.
        List<String> accounts = Host.rows("select _id, name from ref_Accounts order by _id");
        contextMenu(backups, rowNames(backups).indexOf("broken"), "Restore");
        assertEquals(activity.getString(R.string.data_do_not_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(accounts, Host.rows("select _id, name from ref_Accounts order by _id"));
        assertEquals(mainBefore.getId(), AppManager.getMainCurrency().getId());
    }

    @Test
    public void autoBackupAtStartAndPruning() {
        MainActivity activity = firstStart();
        File dir = backupDir();
        BackupFragment backups = openBackups(activity);
        createBackup(backups, "old");
        // The only file so far; its date is pushed ten days back so that a seven-day limit will
        // prune it.
        File old = dir.listFiles()[0];
        assertTrue(old.setLastModified(System.currentTimeMillis() - 10 * DAY));

        ListView prefs = openBackupSettings(activity);
        // Automatic backup is on by default.
        assertTrue(((CheckBoxPreference) pref(prefs, "pref_key_auto_backup")).isChecked());
        setDays(prefs, "");  // the mistake: no number of days keeps every backup

        // With no day count, the start makes an automatic backup and keeps the old file, so there
        // are two files.
        MainActivity next = restart();
        assertTrue(old.exists());
        assertEquals(2, dir.list().length);
        assertTrue(Arrays.toString(dir.list()), Arrays.stream(dir.list()).anyMatch(n -> n.startsWith("Auto backup ")));

        openBackups(next);
        // With seven days, the next start removes the ten-day-old file and only automatic backups
        // remain.
        setDays(openBackupSettings(next), "7");
        restart();
        assertFalse(old.exists());
        assertTrue(Arrays.toString(dir.list()), Arrays.stream(dir.list()).allMatch(n -> n.startsWith("Auto backup ")));
    }

    @Test
    public void driveBackupWithGoldSignsInAndReachesDrive() throws Exception {
        MainActivity activity = firstStart();
        openBackups(activity);
        // Drive backup stays disabled until the subscription is gold.
        assertFalse(pref(openBackupSettings(activity), "pref_key_backup_in_drive").isEnabled());

        HomeSteps.drawer(activity, R.id.nav_subscriptions);
        // The free gold button on the subscriptions screen turns gold on.
        current(activity).getView().findViewById(R.id.gold_free_BTN).performClick();
        Host.idle();
        assertTrue(AppManager.get().getSubscriptios().isGold());

        openBackups(activity);
        ListView prefs = openBackupSettings(activity);
        Preference drive = pref(prefs, "pref_key_backup_in_drive");
        assertTrue(drive.isEnabled());
        // Ticking Drive backup takes effect at the next start, when the app asks for a Google
        // sign-in.
        clickPref(prefs, "pref_key_backup_in_drive");

        MainActivity next = restart();
        // The restarted app must have started the sign-in hub activity for a result with request
        // code 1001.
        ShadowActivity.IntentForResult signIn = shadowOf(next).getNextStartedActivityForResult();
        assertEquals(1001, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());

        // A cancelled sign-in leaves the activity's Drive helper unset.
        shadowOf(next).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertNull(driveHelper(next));

        // what Google's sign-in page answers for a chosen account
        Intent data = new Intent();
        // The sign-in answer carries the chosen account under this extra, built from a plain
        // Android account of type com.google.
        data.putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new android.accounts.Account("user@example.com", "com.google")));
        shadowOf(next).receiveResult(signIn.intent, Activity.RESULT_OK, data);
        Host.idle();
        DriveServiceHelper helper = driveHelper(next);
        assertNotNull(helper);

        // one sync pass, on a worker thread as the app's loop runs it: Google can't be reached here
        ArrayList<FileBackup> list = CommonUtils.getListOfBackups();
        assertFalse(list.isEmpty());
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Any Throwable is caught and kept, so a failure on the worker thread is reported by the
        // assertion below instead of being lost with the thread.
        Thread pass = new Thread(() -> {
            try {
                helper.checkFilesInGoogleDrive(list);
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        pass.start();
        // Waits at most 30 s; the isAlive check fails the test if the pass hangs.
        pass.join(30000);
        assertFalse(pass.isAlive());
        assertNull(thrown.get());
        // With no network route to Google, the first backup's Drive id stays empty.
        assertEquals("", list.get(0).getDriveID());
    }

    // --- steps

    private MainActivity firstStart() {
        return HomeSteps.startWithCurrency("RUB");
    }

    /** Ends the app's process and starts it again from the launcher; files and settings stay. */
    private MainActivity restart() {
        Host.reset();
        return Host.start().get();
    }

    private static File backupDir() {
        // Backups live in a subfolder of the app's external files folder, which phone() has marked
        // as mounted.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Home-finance.org");
    }

    private static Fragment current(MainActivity activity) {
        // Running pending transactions and idling the looper puts a just-requested fragment into
        // the container before it is looked up.
        activity.getFragmentManager().executePendingTransactions();
        Host.idle();
        return activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    private static BackupFragment openBackups(MainActivity activity) {
        HomeSteps.drawer(activity, R.id.nav_settings_backup);
        return (BackupFragment) current(activity);
    }

    private static void createBackup(BackupFragment backups, String name) {
        // The toast is reset so that the wait below can't be met by the toast of an earlier
        // backup.
        ShadowToast.reset();
        ((EditText) backups.getView().findViewById(R.id.name_backup_editText)).setText(name);
        backups.getView().findViewById(R.id.create_backup_button).performClick();
        // Polls for up to 20000 ms until the success toast appears.
        Host.until(() -> "Backup created".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private static List<String> rowNames(BackupFragment backups) {
        ListView list = backups.getView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(Host.texts(list.getAdapter().getView(i, null, list)).get(0));
        return names;
    }

    /** Long-presses a row and picks the item of the context menu that opens. */
    private static void contextMenu(BackupFragment backups, int position, String item) {
        ListView list = backups.getView().findViewById(R.id.list);
        Host.idle();
        ShadowToast.reset();
        // getChildAt counts only rows that are laid out, so the position must be a visible row.
        assertTrue(list.getChildAt(position).performLongClick());
        Host.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The menu item is found by its exact text, as the menu shows it.
        int index = Host.texts(items).indexOf(item);
        items.performItemClick(items.getChildAt(index), index, index);
        Host.idle();
    }

    private static ListView openBackupSettings(MainActivity activity) {
        // The settings menu item opens the backup preferences as a PreferenceFragment, whose list
        // items are the Preference objects.
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        return ((PreferenceFragment) current(activity)).getView().findViewById(android.R.id.list);
    }

    private static Preference pref(ListView prefs, String key) {
        for (int i = 0; i < prefs.getCount(); i++)
            if (key.equals(((Preference) prefs.getItemAtPosition(i)).getKey()))
                return (Preference) prefs.getItemAtPosition(i);
        // A missing key fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    private static void clickPref(ListView prefs, String key) {
        // Clicks every row with the key, then idles so that any dialog or change it starts has
        // finished.
        for (int i = 0; i < prefs.getCount(); i++)
            if (key.equals(((Preference) prefs.getItemAtPosition(i)).getKey()))
                prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
        Host.idle();
    }

    private static void setDays(ListView prefs, String days) {
        clickPref(prefs, "pref_key_days_save_backup");
        // The days preference opens a dialog with a text field, and the typed text is saved with
        // the positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(days);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static DriveServiceHelper driveHelper(MainActivity activity) throws ReflectiveOperationException {
        // The helper is a private field of the activity, read by reflection; null means Drive has
        // not been signed in.
        Field field = MainActivity.class.getDeclaredField("mDriveServiceHelper");
        field.setAccessible(true);
        return (DriveServiceHelper) field.get(activity);
    }

    private static int count(String tableAndWhere) {
        // The argument is appended after "from", so a where clause can come with the table, as in
        // "ref_Accounts where name = 'Safe'".
        try (Cursor cursor = AppManager.getDbHelper().getReadableDatabase().rawQuery("select count(*) from " + tableAndWhere, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
