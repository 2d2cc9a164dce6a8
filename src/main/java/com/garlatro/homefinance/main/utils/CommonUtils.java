/*
 * Static helpers for the app's screens and data. They cover fragment navigation in a one-pane or
 * tablet two-pane layout, a chained data upgrade keyed by a stored version string, and backup
 * listing, zipping, restoring and pruning by age. They also hash and check the lock password, post
 * transaction notifications, refresh widgets and format amounts. Drawer clicks go through
 * itemSelected to per-screen starters, and most of those clear the back stack before replacing the
 * master or detail container. Icons live in an icons folder in the app's data directory, which
 * zipFile bundles with a chosen file and unzipFunction restores.
 */
package com.garlatro.homefinance.main.utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.database.db.DbCurrency;
import com.garlatro.homefinance.main.database.wrappers.AccountCursor;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.activities.ConfigActivity;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.SettingsFragment;
import com.garlatro.homefinance.main.gui.fragments.SubscriptionsFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragmentSelectable;
import com.garlatro.homefinance.main.gui.fragments.docs.DebtFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.LimitFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.RecordDebtFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AgentsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.BudgetsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CategoriesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.DebtsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.GoalsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.LimitsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TemplatesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AgentFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.CategoryFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.CurrencyFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportBalanceFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportByCategoriesFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportIncomeExpenseFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.AboutFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.BackupFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.LoginFBFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.SyncFragment;
import com.garlatro.homefinance.main.objects.BackUp;
import com.garlatro.homefinance.main.objects.FileBackup;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.sms.list.SMSListFragment;
import com.garlatro.homefinance.main.utils.widgets.AccountWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CommonUtils {

    /**
     * Orders backups newest first by comparing the second item's time with the first's. Equal
     * times fall back to name in descending order. For example, backups made at 10:00 and 11:00
     * sort as 11:00, then 10:00.
     */
    private final static Comparator<FileBackup> fileComparator = (backupFile, backupFile2) -> {
        int result = backupFile2.getTime().compareTo(backupFile.getTime());
        if (result == 0) {
            result = backupFile2.getName().compareTo(backupFile.getName());
        }
        return result;
    };

    /**
     * Sets the bundle as arguments only when it is non-null, and always makes masterFragment the
     * target so the new screen can report back. Tablets with isDocElement put the new fragment
     * into the detail container; every other case replaces the master container. Either way the
     * transaction is added to the back stack under backStack.
     */
    public static void replaceFragment(AppCompatActivity a, Fragment masterFragment,
                                       Fragment newFragment, String backStack, Bundle bundle,
                                       boolean isDocElement) {
        FragmentManager fragmentManager = a.getFragmentManager();
        if (bundle != null) {
            newFragment.setArguments(bundle);
        }
        // Request code 0 is passed with the target; a target that handles results gets this code.
        newFragment.setTargetFragment(masterFragment, 0);
        if (isDocElement && AppManager.get().isTablet()) {
            Fragment masterFragmentFromManager = fragmentManager.findFragmentById
                    (R.id.masterFragmentContainer);
            Fragment detailFragmentFromManager = fragmentManager.findFragmentById
                    (R.id.detailFragmentContainer);
            // Each of these six checks fires when the same kind of editor is already open in the
            // detail pane beside its matching list. It then pops back to the list's own back-stack
            // entry, with flag 0 so that entry stays. Opening a second account from the list
            // therefore replaces the first editor instead of stacking a new one on top.
            if ((newFragment instanceof AccountFragment)
                    && masterFragmentFromManager instanceof AccountsListFragment
                    && detailFragmentFromManager instanceof AccountFragment) {
                fragmentManager.popBackStack(((AccountsListFragment) masterFragmentFromManager)
                        .getBackStack(), 0);
            }
            if ((newFragment instanceof CategoryFragment)
                    && masterFragmentFromManager instanceof CategoriesListFragment
                    && detailFragmentFromManager instanceof CategoryFragment) {
                fragmentManager.popBackStack(((CategoriesListFragment) masterFragmentFromManager)
                        .getBackStack(), 0);
            }
            if ((newFragment instanceof CurrencyFragment)
                    && masterFragmentFromManager instanceof CurrenciesListFragment
                    && detailFragmentFromManager instanceof CurrencyFragment) {
                fragmentManager.popBackStack(((CurrenciesListFragment) masterFragmentFromManager)
                        .getBackStack(), 0);
            }
            if ((newFragment instanceof AgentFragment)
                    && masterFragmentFromManager instanceof AgentsListFragment
                    && detailFragmentFromManager instanceof AgentFragment) {
                fragmentManager.popBackStack(((AgentsListFragment) masterFragmentFromManager)
                        .getBackStack(), 0);
            }
            if ((newFragment instanceof LimitFragment)
                    && masterFragmentFromManager instanceof LimitsListFragment
                    && detailFragmentFromManager instanceof LimitFragment) {
                fragmentManager.popBackStack(((LimitsListFragment) masterFragmentFromManager)
                        .getBackStack(), 0);
            }
            if ((newFragment instanceof RecordDebtFragment)
                    && masterFragmentFromManager instanceof DebtFragment
                    && detailFragmentFromManager instanceof RecordDebtFragment) {
                fragmentManager.popBackStack(((DebtFragment) masterFragmentFromManager)
                        .getBackStack(), 0);
            }
            fragmentManager.beginTransaction()
                    .addToBackStack(backStack)
                    .replace(R.id.detailFragmentContainer, newFragment)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .addToBackStack(backStack)
                    .replace(R.id.masterFragmentContainer, newFragment)
                    .commit();
        }
    }

    /**
     * Only a master fragment that is a MyListFragmentSelectable is refreshed; any other fragment,
     * or none, leaves the screen unchanged.
     */
    public static void updateUI(AppCompatActivity a) {
        Fragment fragment = a.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
        if (fragment instanceof MyListFragmentSelectable) {
            ((MyListFragmentSelectable) fragment).updateList();
        }
    }

    /**
     * The if blocks have no else, and each one moves the local version forward, so one call runs
     * every remaining step in order. For example, a stored "15" runs steps 15, 16 and 17 and ends
     * at "18". A stored "0" is handled as "1" and runs through every step.
     */
    public static void updateData() {
        String version = DbConstants.getVersion();
        if (version.equals("0")) {
            version = "1";
        }
        if (version.equals("1")) {
            AppManager.getDbHelper().updateAllTransactions(String.valueOf(TransactionType.EXPENSE.getId()));
            // In these early steps the new version is saved after the work, so a step that throws
            // is tried again on the next call.
            DbConstants.setValue("version", "2");
            version = "2";
        }
        if (version.equals("2")) {
            AppManager.getDbHelper().updateAllTransactions(String.valueOf(TransactionType.INCOME.getId()));
            DbConstants.setValue("version", "3");
            version = "3";
        }
        if (version.equals("3")) {
            DbCurrency.insertCurrency("Indonesian Rupiah", "IDR");
            DbCurrency.insertCurrency("Israeli Sheqel", "ILS");
            DbConstants.setValue("version", "4");
            version = "4";
        }
        // Steps 4 and 13 only move the version forward and change no data.
        if (version.equals("4")) {
            DbConstants.setValue("version", "5");
            version = "5";

        }
        if (version.equals("5")) {
            UpdateData.fillDebts();
            DbConstants.setValue("version", "6");
            version = "6";
        }
        if (version.equals("6")) {
            UpdateData.updateTransactions();
            DbConstants.setValue("version", "7");
            version = "7";
        }
        if (version.equals("7")) {
            UpdateData.updateBudgets();
            DbConstants.setValue("version", "8");
            version = "8";
        }
        if (version.equals("8")) {
            UpdateData.updateDebts();
            DbConstants.setValue("version", "9");
            version = "9";
        }
        if (version.equals("9")) {
            UpdateData.enableBackups();
            DbConstants.setValue("version", "10");
            version = "10";
        }
        if (version.equals("10")) {
            UpdateData.fillCountTransactions();
            DbConstants.setValue("version", "11");
            version = "11";
        }
        if (version.equals("11")) {
            UpdateData.updatePlanTransactions();
            DbConstants.setValue("version", "12");
            version = "12";
        }
        if (version.equals("12")) {
            UpdateData.createNoNameCategory();
            DbConstants.setValue("version", "13");
            version = "13";
        }
        if (version.equals("13")) {
            // From step 14 on, the new version is saved before the work, so a step that throws
            // part way is not repeated on the next call.
            DbConstants.setValue("version", "14");
            version = "14";
        }
        if (version.equals("14")) {
            DbConstants.setValue("version", "15");
            // Below API 19 step 14 only records the new version and changes no currency.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AbstractDbItem.CurrencyCursor cursor = AppManager.get().getCurrencies(true, false);
                cursor.moveToFirst();
                do {
                    // Each currency gets its own try, so a short name the platform does not know
                    // (getInstance throws for it) skips only that row.
                    try {
                        Currency currency = cursor.getCurrency();
                        java.util.Currency currency1 = java.util.Currency.getInstance(currency.getShortName());
                        // A platform name equal to the code itself carries no extra text, so those
                        // rows keep their stored name and symbol.
                        if (!currency1.getDisplayName().equals(currency1.getCurrencyCode())) {
                            currency.setName(currency1.getDisplayName());
                            currency.setSymbol(currency1.getSymbol());
                            currency.save(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                cursor.close();
                try {
                    // Renames the currency stored as BYR to the short name BYN, if such a currency
                    // exists.
                    Currency currency = AppManager.get().getCurrencyByName(
                            "BYR", new Date());
                    if (currency != null) {
                        currency.setShortName("BYN");
                        currency.save(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            version = "15";
        }
        if (version.equals("15")) {
            DbConstants.setValue("version", "16");
            // Copies the platform's symbol for RUB. After that, any symbol that equals its short
            // name is blanked, so getAmountWithCurrency prints the code after the amount instead.
            Currency currency = AppManager.get().getCurrencyByName(
                    "RUB", new Date());
            if (currency != null) {
                java.util.Currency currency1 = java.util.Currency.getInstance(currency.getShortName());
                currency.setSymbol(currency1.getSymbol());
                currency.save(true);
            }
            AbstractDbItem.CurrencyCursor cursor = AppManager.get().getCurrencies(true, false);
            cursor.moveToFirst();
            do {
                try {
                    Currency currency1 = cursor.getCurrency();
                    if (currency1.getSymbol().equals(currency1.getShortName())) {
                        currency1.setSymbol("");
                        currency1.save(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();
            version = "16";
        }
        if (version.equals("16")) {
            DbConstants.setValue("version", "17");
            Currency currency = AppManager.get().getCurrencyByName(
                    "RUB", new Date());
            if (currency != null) {
                // Sets a fixed symbol for RUB that does not depend on the platform's currency
                // data.
                currency.setSymbol("\u20BD");
                currency.save(true);
            }
            version = "17";
        }
        if (version.equals("17")) {
            DbConstants.setValue("version", "18");
            // The last step leaves the local version unchanged because no later block reads it. It
            // starts the account walk from the top level, passing null as the parent.
            sendDeletedAccountsToFB(null);
        }
    }

    /**
     * Walks the account tree depth first. Groups are opened recursively, and each non-group
     * account marked deleted is saved again with save(true). A child's cursor is opened while its
     * parent's cursor is still open, and each cursor is closed after its own loop.
     */
    private static void sendDeletedAccountsToFB(String parentId) {
        AccountCursor cursor = AppManager.get().getAllAccounts(parentId);
        if (cursor.moveToFirst()) {
            do {
                Account account = cursor.getAccount();
                if (account.isGroup()) {
                    sendDeletedAccountsToFB(account.getId());
                } else if (account.isDeleted()) {
                    account.save(true);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public static ArrayList<FileBackup> getListOfBackups() {
        ArrayList<FileBackup> fileBackups = new ArrayList<>();
        String backupDir;
        // From Android 10 the folder sits in the app-specific external files directory; before
        // that it sits at the root of shared external storage.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            backupDir = AppContext.get().getExternalFilesDir(null) + "/Home-finance.org";
        } else {
            backupDir = Environment.getExternalStorageDirectory() + "/Home-finance.org";
        }
        File f = new File(backupDir);
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // list.
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    // The last three characters must be exactly ".bk"; subfolders and other files
                    // are skipped.
                    String exp = name.substring(name.length() - 3);
                    if (exp.equals(".bk")) {
                        // replace removes every ".bk" in the name, not only the ending; for
                        // example "a.bk.bk" becomes "a".
                        name = name.replace(".bk", "");
                        BackUp backUp = AppManager.get().getBackup(name);
                        // A file with no stored record gets one added here, so later lookups find
                        // it; the local BackUp stands in for this call.
                        if (backUp == null) {
                            AppManager.get().addBackUp(name, null);
                            backUp = new BackUp(name);
                        }
                        FileBackup fileBackUp = new FileBackup(backUp);
                        fileBackUp.setFile(file);
                        fileBackups.add(fileBackUp);
                    }
                }
            }
        }
        // Sorted with fileComparator, so index 0 is the newest backup.
        Collections.sort(fileBackups, fileComparator);
        return fileBackups;
    }

    /**
     * Copies the picked content into getIconPath() + subFolder + a random UUID + ".png".
     * getIconPath ends with "/", so a non-empty subFolder must end with "/" and must already
     * exist. Only a failure to open the content is caught here; copy errors are printed inside
     * copyFile.
     */
    public static void addImage(String subFolder, Intent data) {
        if (data != null && data.getData() != null) {
            try {
                InputStream inputStream = AppContext.get().getContentResolver().openInputStream(data.getData());
                String image = CommonUtils.getIconPath() + subFolder + UUID.randomUUID().toString() + ".png";
                // copyFile closes inputStream as well as the new file.
                copyFile(inputStream, image);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes fileToZip and then each entry of the icons folder into one archive at fileName. Every
     * entry is stored flat under its file name alone. An IOException is printed, not thrown, so
     * the caller cannot tell whether the archive is complete.
     */
    public static void zipFile(File fileToZip, String fileName) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            ZipOutputStream zipOut = new ZipOutputStream(fileOutputStream);
            zipNextFile(zipOut, fileToZip);
            String path = getIconPath();
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File file : files) {
                    zipNextFile(zipOut, file);
                }
            }
            // closeEntry ends the last open entry; close then writes the archive's central
            // directory.
            zipOut.closeEntry();
            zipOut.close();
            fileOutputStream.close();
            System.out.println("Regular file :" + fileToZip.getCanonicalPath() + " is zipped to archive :" + fileName);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an entry named by the file's base name only, so files with the same name from
     * different folders would share one name in the archive. The bytes are copied in 1 KB chunks.
     * The entry is left open; the next putNextEntry or closeEntry ends it, and the input stream is
     * always closed in finally.
     */
    private static void zipNextFile(ZipOutputStream zipOut, File fileToZip) throws IOException {
        ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
        zipOut.putNextEntry(zipEntry);
        FileInputStream inputStream = new FileInputStream(fileToZip);
        try {
            byte[] bytes = new byte[1024];
            int length;
            while ((length = inputStream.read(bytes)) > 0) {
                zipOut.write(bytes, 0, length);
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * zipPath is the target folder and filePath is the archive to read. Entries whose names
     * contain ".png" go to the icons folder, and every other entry goes under zipPath. An
     * IOException stops the loop and is printed.
     */
    public static void unzipFunction(String zipPath, String filePath) {
        File directory = new File(zipPath);
        //Создаем папку для распаковки
        if (!directory.exists()) {
            directory.mkdirs();
        }

        FileInputStream fis;
        byte[] buffer = new byte[2048];
        try {
            //Создаем поток для чтения данных
            fis = new FileInputStream(filePath);
            //Входной поток для чтения файла
            ZipInputStream zis = new ZipInputStream(fis);
            //Сущность, описывающее имя файла внутри архива
            ZipEntry entrySet = zis.getNextEntry();
            while (entrySet != null) {
                //Из сущности читаем имя файла
                String entyName = entrySet.getName();
                //Создаем путь назначения + имя файла
                File file;
                File baseDir;
                // The match is on ".png" anywhere in the name, so "x.png.bak" is also sent to the
                // icons folder.
                if (entyName.contains(".png")) {
                    baseDir = new File(getIconPath());
                    file = new File(getIconPath() + File.separator + entyName);
                } else {
                    baseDir = directory;
                    file = new File(zipPath + File.separator + entyName);
                }
                // Entries whose canonical path resolves outside their target folder are skipped
                // and the loop moves on. For example, "../db" under the icons folder resolves
                // beside it, so it is never written.
                if (!isInsideDirectory(baseDir, file)) {
                    System.out.println("Skip file " + entyName + " outside of " + baseDir.getAbsolutePath());
                    zis.closeEntry();
                    entrySet = zis.getNextEntry();
                    continue;
                }
                System.out.println("Unzip file " + entyName + " to " + file.getAbsolutePath());
                //Если файл является директорией, то создаем ее.
                if (entrySet.isDirectory()) {
                    File iDir = new File(file.getAbsolutePath());
                    if (!iDir.exists()) {
                        // A failed mkdirs is only printed; a later file in that folder will then
                        // fail to open and end the loop.
                        if (!iDir.mkdirs()) System.out.println("Problem creating Folder");
                    }
                }
                //Иначе записываем файл
                else {
                    // An existing file is overwritten. Parent folders are not created here, so a
                    // nested file needs its directory entry to come first.
                    FileOutputStream fos = new FileOutputStream(file);
                    int size;
                    //запихиваем содержимое
                    while ((size = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, size);
                    }
                    fos.close();
                }
                zis.closeEntry();
                entrySet = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling with a longer name from matching. For example,
        // base /data/icons does not accept /data/icons2/a.png. The base folder itself is also
        // accepted.
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Starts the invite screen with request code 1004, so the result comes back to the activity's
     * onActivityResult. The analytics event is sent right after the launch, whatever the user then
     * does.
     */
    public static void share(AppCompatActivity a) {
        a.startActivityForResult(new AppInviteInvitation.IntentBuilder(a.getString(R.string.invitation_title))
                .setMessage(a.getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(a.getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(a.getString(R.string.invitation_custom_image)))
                .setCallToActionText(a.getString(R.string.invitation_cta))
                .build(), 1004);
        Bundle bundle = new Bundle();
        bundle.putString("press_share", "pressed");
        AppManager.get().sendAnalytics("share", bundle);
    }

    public static void alert(AppCompatActivity a, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setMessage(message);
        builder.setTitle(title);
        // The neutral button has a null listener, so pressing it only closes the dialog.
        builder.setNeutralButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void alertBuy(AppCompatActivity a, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setNeutralButton("OK", null);
        // Buy opens the subscriptions screen, which clears the whole back stack first.
        builder.setPositiveButton(R.string.buy, (dialog, which) -> startSubscriptionsFragment(a));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any exception thrown while building or showing the dialog is printed and swallowed, so
     * callers may pass any Context.
     */
    public static void alert(Context context, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setNeutralButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a drawer item id to its screen; an id that matches none of these does nothing.
     */
    public static void itemSelected(MainActivity activity, int itemId) {
        // Handle navigation view item clicks here.
        if (itemId == R.id.nav_transactions) {
            showList(activity, new TransactionsListFragment());
        } else if (itemId == R.id.nav_templates) {
            showList(activity, new TemplatesListFragment());
        } else if (itemId == R.id.nav_budgets) {
            startBudgetListFragment(activity);
        } else if (itemId == R.id.nav_debts) {
            startDebtsListFragment(activity);
        } else if (itemId == R.id.nav_limits) {
            startLimitsListFragment(activity);
        } else if (itemId == R.id.nav_sms) {
            startSMSListFragment(activity);
        } else if (itemId == R.id.nav_goals) {
            startGoalsListFragment(activity);
        } else if (itemId == R.id.nav_accounts) {
            startAccountsListFragment(activity);
        } else if (itemId == R.id.nav_categories) {
            startCategoriesListFragment(activity);
        } else if (itemId == R.id.nav_currencies) {
            startCurrenciesListFragment(activity);
        } else if (itemId == R.id.nav_report_line) {
            startReportIncomeExpenseFragment(activity);
        } else if (itemId == R.id.nav_report_pie) {
            startReportByCategoriesFragment(activity);
        } else if (itemId == R.id.nav_balance) {
            startReportBalanceFragment(activity);
        } else if (itemId == R.id.nav_subscriptions) {
            startSubscriptionsFragment(activity);
        } else if (itemId == R.id.nav_settings_backup) {
            startBackupFragment(activity);
        } else if (itemId == R.id.nav_settings_common) {
            startSettingsFragment(activity);
        } else if (itemId == R.id.nav_sync) {
            startSyncFragment(activity);
        } else if (itemId == R.id.nav_about) {
            startAboutFragment(activity);
        } else if (itemId == R.id.nav_exitApp) {
            exit(activity);
        }
    }

    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, so the chosen
     * list becomes the only entry in the back stack.
     */
    private static void showList(MainActivity a, MyListFragment fragment) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack)
                .commit();
    }

    private static void startReportIncomeExpenseFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ReportIncomeExpenseFragment fragment = new ReportIncomeExpenseFragment();
        String backStack = fragment.getBackStack();
        // Reports fill the master pane on phones and the detail pane on tablets, unlike the lists,
        // which always use the master pane.
        if (!AppManager.get().isTablet()) {
            fragmentManager.beginTransaction()
                    .replace(R.id.masterFragmentContainer, fragment).addToBackStack(backStack)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .replace(R.id.detailFragmentContainer, fragment).addToBackStack(backStack)
                    .commit();
        }
    }

    private static void startCurrenciesListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        CurrenciesListFragment fragment = new CurrenciesListFragment();
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    private static void startCategoriesListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        CategoriesListFragment fragment = new CategoriesListFragment();
        Bundle bundle = new Bundle();
        // Sets show_deleted to false, so the list opens without deleted categories.
        bundle.putBoolean("com.garlatro.homefinance.show_deleted", false);
        fragment.setArguments(bundle);
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    private static void startAccountsListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AccountsListFragment fragment = new AccountsListFragment();
        Bundle bundle = new Bundle();
        // Both flags are set before the fragment is attached, because getArguments is read by the
        // fragment itself.
        bundle.putBoolean("com.garlatro.homefinance.main.gui.fragments.is_account", true);
        bundle.putBoolean("com.garlatro.homefinance.show_deleted", false);
        fragment.setArguments(bundle);
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    private static void startDebtsListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        DebtsListFragment fragment = new DebtsListFragment();
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    private static void startLimitsListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        LimitsListFragment fragment = new LimitsListFragment();
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    private static void startSMSListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SMSListFragment fragment = new SMSListFragment();
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    private static void startGoalsListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GoalsListFragment fragment = new GoalsListFragment();
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    private static void startBudgetListFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        BudgetsListFragment fragment = new BudgetsListFragment();
        String backStack = fragment.getBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFragmentContainer, fragment)
                .addToBackStack(backStack).commit();
    }

    /**
     * Opens the about screen with the finish_app flag set and clears the back stack first. On
     * tablets the master pane is then hidden, so only the detail pane shows.
     */
    private static void exit(MainActivity a) {
        AboutFragment fragment = new AboutFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.garlatro.homefinance.finish_app", true);
        fragment.setArguments(bundle);
        setFragment(a, fragment, fragment.getBackStack(), true);
        if (AppManager.get().isTablet()) {
            View editFL = a.findViewById(R.id.masterFragmentContainer);
            if (editFL != null) {
                editFL.setVisibility(View.GONE);
            }
        }
    }

    private static void startAboutFragment(MainActivity a) {
        AboutFragment fragment = new AboutFragment();
        setFragment(a, fragment, fragment.getBackStack(), true);
    }

    private static void startBackupFragment(MainActivity a) {
        BackupFragment fragment = new BackupFragment();
        setFragment(a, fragment, fragment.getBackStack(), true);
    }

    private static void startSettingsFragment(MainActivity a) {
        SettingsFragment fragment = new SettingsFragment();
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Same split as the reports: master pane on phones, detail pane on tablets, after clearing
        // the stack.
        if (!AppManager.get().isTablet()) {
            fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
                    .addToBackStack(fragment.getBackStack()).commit();
        } else {
            fragmentManager.beginTransaction().replace(R.id.detailFragmentContainer, fragment)
                    .addToBackStack(fragment.getBackStack()).commit();
        }
    }

    private static void startSyncFragment(MainActivity a) {
        MyFragment fragment;
        // Shows the login screen when there is no FB instance or no signed-in user; otherwise it
        // shows the sync screen.
        if (FB.getInstance() == null || FB.getInstance().getCurrentUser() == null) {
            fragment = new LoginFBFragment();
        } else {
            fragment = new SyncFragment();
        }
        setFragment(a, fragment, fragment.getBackStack(), true);
    }

    /**
     * hash is used as the back-stack entry name. With clear set, every earlier entry is popped
     * first. Tablets use the detail pane and phones use the master pane.
     */
    public static void setFragment(AppCompatActivity a, Fragment fragment, String hash,
                                   boolean clear) {
        FragmentManager fragmentManager = a.getFragmentManager();
        if (clear) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (!AppManager.get().isTablet()) {
            fragmentManager.beginTransaction()
                    .replace(R.id.masterFragmentContainer, fragment).addToBackStack(hash)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .replace(R.id.detailFragmentContainer, fragment).addToBackStack(hash)
                    .commit();
        }
    }

    private static void startSubscriptionsFragment(AppCompatActivity a) {
        SubscriptionsFragment fragment = new SubscriptionsFragment();
        setFragment(a, fragment, fragment.getBackStack(), true);
    }

    private static void startReportBalanceFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ReportBalanceFragment fragment = new ReportBalanceFragment();
        String backStack = fragment.getBackStack();
        if (!AppManager.get().isTablet()) {
            fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, fragment)
                    .addToBackStack(backStack).commit();
        } else {
            fragmentManager.beginTransaction().replace(R.id.detailFragmentContainer, fragment)
                    .addToBackStack(backStack).commit();
        }
    }

    private static void startReportByCategoriesFragment(MainActivity a) {
        FragmentManager fragmentManager = a.getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ReportByCategoriesFragment fragment = new ReportByCategoriesFragment();
        String backStack = fragment.getBackStack();
        // Calling addToBackStack before replace gives the same result as the reverse order,
        // because both are parts of one transaction.
        if (!AppManager.get().isTablet())
            fragmentManager.beginTransaction()
                    .addToBackStack(backStack).replace(R.id.masterFragmentContainer,
                    fragment).commit();
        else
            fragmentManager.beginTransaction()
                    .addToBackStack(backStack).replace(R.id.detailFragmentContainer,
                    fragment).commit();
    }


    /**
     * Calls mkdirs every time, ignoring its result, so the folder exists for most callers. The
     * path ends with "/", so file names can be appended directly.
     */
    public static String getIconPath() {
        String path = AppContext.get().getApplicationInfo().dataDir + "/icons/";
        File directory = new File(path);
        directory.mkdirs();
        return path;
    }

    /**
     * Copies the stream in 1 KB chunks. Both streams are flushed and closed in finally, even after
     * a failure. Errors are printed, not thrown, so a failed copy can leave a partial or empty
     * file.
     */
    private static void copyFile(InputStream in, String destinationFile) {
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(destinationFile);
            int size;
            byte[] buffer = new byte[1024];
            while ((size = in.read(buffer)) > 0) {
                fos.write(buffer, 0, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The app lock's password or PIN is kept as "pbkdf2:salt:hash" (PBKDF2 with a random salt, both
     * in Base64), so the preferences file does not hold it in plain text.
     */
    public static String hashPassword(String password) {
        // A new 16-byte salt is drawn on every call, so hashing the same password twice gives two
        // different strings; only isPassword can compare them.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "pbkdf2:" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + pbkdf2(password, salt);
    }

    /**
     * Whether the typed password is the kept one. A password that an earlier version kept in plain
     * text is compared as it is.
     */
    public static boolean isPassword(String typed, String kept) {
        // kept must be non-null. Any value without the prefix counts as plain text and is compared
        // directly.
        if (!kept.startsWith("pbkdf2:")) {
            return typed.equals(kept);
        }
        // Standard Base64 has no colon, so a well-formed value splits into exactly three parts.
        // Any other count is a mismatch.
        String[] parts = kept.split(":");
        return parts.length == 3 && pbkdf2(typed, Base64.decode(parts[1], Base64.NO_WRAP)).equals(parts[2]);
    }

    private static String pbkdf2(String password, byte[] salt) {
        try {
            // Uses 10,000 iterations and a 256-bit key, which gives 32 bytes and 44 Base64
            // characters. The same salt and password always give the same string, which is what
            // isPassword depends on.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wraps the checked error as unchecked, so hashPassword and isPassword need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only s1 is turned from empty to null, so the check is not symmetric. For example, ("", null)
     * gives true, but (null, "") gives false.
     */
    public static boolean stringsMatch(String s1, String s2) {
        if (s1 != null && s1.isEmpty()) {
            s1 = null;
        }
        if (s1 == null && s2 == null) {
            return true;
        }
        if ((s1 == null || s2 == null)) {
            return false;
        }
        return s1.equals(s2);
    }

    /**
     * Redraws every placed AccountWidget instance; with none placed the loop does nothing.
     */
    public static void updateWidgets() {
        Context context = AppContext.get();
        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                AccountWidget.class.getName());
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int widgetId : appWidgetIds) {
            AccountWidget.updateWidget(context, AppWidgetManager.getInstance(context), widgetId);
        }
    }

    public static void hideKeyboard(AppCompatActivity a) {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (a.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(
                        a.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void log(String message) {
        Log.d("com.garlatro.homefinance", message);
    }

    public static void logW(String message, Exception exception) {
        Log.w("com.garlatro.homefinance", message, exception);
    }

    /**
     * Null gives the placeholder image. A name containing ".png" is loaded from the icons folder
     * if that file exists, and falls back to the placeholder if not. Any other name is loaded by
     * ImageUtils from the app context.
     */
    public static Bitmap getImageBitmap(String str) {
        if (str == null) {
            return ImageUtils.getImage(AppContext.get(), "no_foto_n");
        } else if (str.contains(".png")) {
            if ((new File(getIconPath() + str)).exists()) {
                return ImageUtils.getImage(getIconPath(), str);
            } else {
                return ImageUtils.getImage(AppContext.get(), "no_foto_n");
            }
        } else {
            return ImageUtils.getImage(AppContext.get(), str);
        }
    }

    public static void showNotification(Transaction transaction, Context context) {
        Intent resultIntent = new Intent(context, ConfigActivity.class);
        resultIntent.putExtra("notification", "notification");
        // The extras tell ConfigActivity to open this transaction.
        resultIntent.putExtra("transaction_id", transaction.getId());
        resultIntent.putExtra("action", "open");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds ConfigActivity's declared parent activities, so Back from the opened
        // screen goes to them and not out of the app.
        stackBuilder.addParentStack(ConfigActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The request code comes from the transaction, so each notification keeps its own
        // PendingIntent and extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(transaction.getId().hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = "homefinance_01";
        // On Android 8 and later, a notification is shown only in a created channel; it is
        // created below before notify (creating an existing channel again changes nothing).
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, channelId);

        // Reads the type, account and category without null checks, so the transaction must have
        // all three set.
        String title = transaction.getTransactionType().getName(context, false)
                + ": " + transaction.getAccount().getNameWithParent();
        String text = transaction.getCategory().getName() + " " + transaction.getAmountWithCurrency();
        mNotifyBuilder.setSmallIcon(R.drawable.ic_hf)
                .setLargeIcon(getImageBitmap("ic_launcher"))
                .setContentTitle(title)
                .setContentText(text).setColor(ImageUtils.getColor(R.color.colorAccent))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mNotifyBuilder.build();
        // A new notification id from 0 to 999 is drawn each time, so most notifications sit side
        // by side. Two that draw the same id replace each other.
        Random random = new Random(System.currentTimeMillis());
        if (mNotificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            mNotificationManager.notify(random.nextInt(1000), notification);
        }
    }

    public static String getAmountWithCurrency(double amount, Currency currency) {
        return getAmountWithCurrency(amount, currency, true);
    }

    /**
     * With no currency, the main currency is used. If that is also missing, only the formatted
     * number is returned. An empty or null symbol puts the short name after a space, for example
     * "<number> EUR". Otherwise the symbol goes before or after the number as isSymbolRight says.
     */
    public static String getAmountWithCurrency(double amount, Currency currency,
                                               boolean triadsFormat) {
        if (currency == null) {
            currency = AppManager.getMainCurrency();
            if (currency == null) {
                return FormatDecimal.withTtriadsFormat(amount);
            }
        }
        String symbol = currency.getSymbol();
        // Without triads, String.valueOf is used; for example 1234.5 gives "1234.5".
        String decimal = triadsFormat ? FormatDecimal.withTtriadsFormat(amount) :
                String.valueOf(amount);
        if (symbol == null || symbol.isEmpty()) {
            decimal += " " + currency.getShortName();
        } else {
            if (currency.isSymbolRight()) {
                decimal += symbol;
            } else {
                decimal = symbol + decimal;
            }
        }
        return decimal;
    }

    /**
     * With false, the work runs on a new background thread and this call returns at once, so the
     * caller cannot wait for it or see its outcome.
     */
    public static void backup(boolean inCurrentThread) {
        if (inCurrentThread) {
            backup();
        } else {
            new Thread(() -> {
                backup();
            }).start();
        }
    }

    private static void backup() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.get());
        // A database backup is written only when auto backup is on. The pruning below runs
        // whatever that setting is.
        if (sp.getBoolean("pref_key_auto_backup", false)) {
            String backUpName = AppContext.get().getResources().getString(R.string.backup);
            AppManager.getDbHelper().backupDatabase(backUpName);
        }

        int days = 0;
        try {
            // The number of days is stored as a string. A non-numeric value is logged and leaves
            // 0, and 0 or less turns pruning off.
            days = Integer.parseInt(sp.getString("pref_key_days_save_backup", "0"));
        } catch (NumberFormatException e) {
            CommonUtils.logW("Сколько дней хранить бекапы", e);
        }

        if (days > 0) {
            Date currentDate = new Date();
            long time = currentDate.getTime();
            // A day is 86,400,000 ms, which fits in an int.
            int millisInDay = 60 * 60 * 24 * 1000;
            ArrayList<FileBackup> filesBackup = getListOfBackups();
            for (FileBackup fileBackup : filesBackup) {
                Date fileDate = fileBackup.getTime();
                // Integer division rounds the age down to whole days, and a file must be older
                // than the limit. For example, with days = 7 a file 7.9 days old counts as 7 and
                // is kept; it is deleted once 8 full days have passed.
                if ((time - fileDate.getTime()) / millisInDay > days) {
                    //разница в днях там больше требуемой
                    CommonUtils.log("File '" + fileBackup.getFullName() + "' deleted");
                    fileBackup.delete();
                }
            }
        }
    }
}
