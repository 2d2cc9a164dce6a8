// Plays the host's part in tests: starts the app from its launcher intent under Robolectric, runs the looper, reads screens.
package com.garlatro.homefinance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.activities.SplashActivity;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Host() {
    }

    /**
     * Ends the run as the phone ends the app's process: stops the activities built here (their
     * loops end in onStop) and clears the app's static state, so the next test starts a new process.
     */
    public static void reset() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already stopped or destroyed by the app itself
            }
        }
        started.clear();
        endAppThreads();
        setStatic(AppManager.class, "sMMoneyLab", null);
        setStatic(AppManager.class, "mHelper", null);
        setStatic(AppManager.class, "mMainCurrency", null);
        setStatic(FB.class, "mFB", null);
        WorkManagerImpl.setDelegate(null);
    }

    /** The app's own threads (the main activity's loops, the sync check) would die with the process: wake them so they see they are stopped, and wait for them. */
    private static void endAppThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread())
                continue;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("com.garlatro.homefinance.main.")) {
                    Thread thread = entry.getKey();
                    thread.interrupt();
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                }
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds and shows an activity from an intent, as the system does, and keeps it for reset(). */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller;
    }

    /** The intent the launcher sends for the app's icon. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return intent;
    }

    /** Sends the launcher intent to SplashActivity and builds the MainActivity that it starts from its thread. */
    public static ActivityController<MainActivity> start() {
        // a screen an earlier run asked for (the storage permission request) is not the one awaited here
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        launch(SplashActivity.class, launcherIntent());
        Intent next = waitForStartedActivity(20000);
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("SplashActivity did not start MainActivity: " + next);
        return launch(MainActivity.class, next);
    }

    /** Runs the main looper until an activity is started (the app may start it from another thread). */
    public static Intent waitForStartedActivity(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null)
                return intent;
            sleep(20);
        }
        return null;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (work done by the app's own threads). A busy
     * machine may take longer than the caller's estimate, so it waits at least 30 s.
     */
    public static void until(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 30000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            idle();
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Texts of the visible TextViews (buttons included) under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /** Texts of the activity's window and of the dialog shown over it, if any. */
    public static List<String> screenTexts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            out.addAll(texts(dialog.getWindow().getDecorView()));
        return out;
    }

    /** Rows of a query on the app's database, each row's columns joined by "|". */
    public static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        Cursor cursor = AppManager.getDbHelper().getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            out.add(row.toString());
        }
        cursor.close();
        return out;
    }
}
