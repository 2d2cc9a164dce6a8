// Steps the cloud-sync tests share: start with the free gold week, enter data on the app's screens, play the cloud and another device.
package com.garlatro.homefinance;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.services.FirebaseBackgroundService;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

final class SyncSteps {

    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    private SyncSteps() {
    }

    /** Starts the app and picks the first main currency; with gold, also takes the free gold week in Subscriptions. */
    static MainActivity start(boolean gold) {
        MainActivity activity = Host.start().get();
        // the phone answers true here since Android 4; Robolectric answers false unless told
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        HomeSteps.chooseCurrency(activity, "RUB");
        if (gold) {
            nav(activity, R.id.nav_subscriptions);
            activity.findViewById(R.id.gold_free_BTN).performClick();
            Host.idle();
        }
        return activity;
    }

    static void nav(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
        current(activity);
    }

    static Fragment current(MainActivity activity) {
        activity.getFragmentManager().executePendingTransactions();
        Host.idle();
        return activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) current(activity).getView().findViewById(id)).setText(text);
    }

    static void click(MainActivity activity, int id) {
        View view = current(activity).getView().findViewById(id);
        view.performClick();
        Host.idle();
        current(activity);
    }

    /** Sync screen, "Create your account", then the form. */
    static void createCloudAccount(MainActivity activity, String email, String password, String repeat) {
        nav(activity, R.id.nav_sync);
        type(activity, R.id.email_editText, email);
        click(activity, R.id.createAccount_textView);
        type(activity, R.id.password_editText, password);
        type(activity, R.id.repeatPassword_editText, repeat);
        click(activity, R.id.createAccount_Button);
    }

    /** Creates the cloud account and waits until its first full upload has ended. */
    static String createCloudAccountAndUpload(MainActivity activity) {
        createCloudAccount(activity, "ann@example.com", "secret1", "secret1");
        Host.until(() -> "true".equals(DbConstants.getValue("NewSync")), 30000);
        return DbConstants.getValue("uid");
    }

    /** Adds an account on the accounts screen (drawer, then the add button). */
    static void addAccount(MainActivity activity, String name) {
        nav(activity, R.id.nav_accounts);
        click(activity, R.id.add_fabView);
        type(activity, R.id.accountName_editText, name);
        click(activity, R.id.save_imageView);
    }

    /** Opens a new transaction from the transactions screen and enters digit*10 on the calculator. */
    static void newExpense(MainActivity activity, int digit) {
        nav(activity, R.id.nav_transactions);
        click(activity, R.id.add_fabView);
        DialogFragment calc = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        calc.getDialog().findViewById(DIGITS[digit]).performClick();
        calc.getDialog().findViewById(R.id.btn0).performClick();
        calc.getDialog().findViewById(R.id.insert_btn).performClick();
        Host.idle();
    }

    /** Picks the category and account rows at the given places, then saves. */
    static void finishExpense(MainActivity activity, int category, int account) {
        click(activity, R.id.category_Btn);
        pickRow(activity, R.id.reference_RecycleView, category);
        click(activity, R.id.accountButton);
        pickRow(activity, R.id.reference_RecycleView, account);
        click(activity, R.id.save_imageView);
    }

    static void pickRow(MainActivity activity, int listId, int row) {
        RecyclerView list = current(activity).getView().findViewById(listId);
        Host.until(() -> list.getChildCount() > row, 10000);
        list.getChildAt(row).performClick();
        Host.idle();
        current(activity);
    }

    /** Runs the FirebaseBackgroundService that the app asked the system to start. */
    static void runStartedService(MainActivity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity.getApplication()).getNextStartedService();
            if (intent == null)
                throw new AssertionError("FirebaseBackgroundService was not started");
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(FirebaseBackgroundService.class.getName()));
        Robolectric.buildService(FirebaseBackgroundService.class, intent).create().startCommand(0, 1);
        Host.until(() -> FB.getInstance().getStatus() == FB.StatusFB.REFERS_SET, 5000);
        Host.until(() -> !"true".equals(DbConstants.getValue("syncing")), 10000);
    }

    static DatabaseReference cloudRef(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The value the cloud holds at path, as the stand-in keeps it (maps of children, leaves). */
    static Object cloud(String path) {
        Object[] out = new Object[1];
        cloudRef(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Host.idle();
        return out[0];
    }
    static String one(String sql, String... args) {
        List<String> rows = Host.rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Clears the app's data as the phone's settings do (databases and preferences); the stand-in servers keep theirs. */
    static void clearAppData() {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : app.databaseList())
            app.deleteDatabase(name);
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs)
            app.deleteSharedPreferences(name.replace(".xml", ""));
    }

    /** Gives a test empty stand-in servers (they outlive the app's process). */
    static void emptyCloud() {
        setStatic(FirebaseAuth.class, "sInstance");
        setStatic(FirebaseDatabase.class, "sInstance");
    }

    private static void setStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
