// Test steps for the planning screens (budgets, limits, debts, goals): start, drawer, gate and free gold week, editors, dialogs, database reads.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

final class PlanSteps {

    private PlanSteps() {
    }

    /** Starts the app from the launcher and picks RUB in the first-start main-currency chooser. */
    static MainActivity start() {
        MainActivity activity = HomeSteps.startWithCurrency("RUB");
        settle();
        return activity;
    }

    /** Runs the main looper with the clock moved on a little, so that layout frames (list rows) are drawn too. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Fragment current(MainActivity activity) {
        settle();
        activity.getFragmentManager().executePendingTransactions();
        settle();
        return activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    /** Chooses a drawer item and returns the screen it shows. */
    static Fragment nav(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return current(activity);
    }

    /** Presses the toolbar's Up button until the main screen shows. */
    static void navMain(MainActivity activity) {
        for (int i = 0; i < 5 && !(current(activity) instanceof MainScreenFragment); i++)
            shadowOf(activity).clickMenuItem(android.R.id.home);
    }

    /** Chooses an item of the options menu in the toolbar. */
    static void menu(MainActivity activity, int itemId) {
        settle();
        ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(itemId, 0);
        current(activity);
    }

    /**
     * Opens the drawer item, presses its add button and checks that the Silver/Gold check stops it
     * with the "not available" dialog; then presses the free gold week button in Subscriptions
     * and comes back to the list.
     */
    static Fragment gateThenFreeGold(MainActivity activity, int itemId) {
        nav(activity, itemId).getView().findViewById(R.id.add_fabView).performClick();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = Host.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.functionality_not_available_title)));
        assertTrue(texts.contains(activity.getString(R.string.buy)));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        nav(activity, R.id.nav_subscriptions).getView().findViewById(R.id.gold_free_BTN).performClick();
        return nav(activity, itemId);
    }

    static void click(Fragment fragment, int viewId) {
        fragment.getView().findViewById(viewId).performClick();
        settle();
    }

    /** Clicks the nearest clickable view around a shown text (list rows load in the background). */
    static void click(Fragment fragment, String text) {
        clickable(fragment, text).performClick();
        settle();
    }

    /** Texts of the list row that shows the text. */
    static List<String> row(Fragment fragment, String text) {
        return Host.texts(clickable(fragment, text));
    }

    private static View clickable(Fragment fragment, String text) {
        View view = await(fragment, text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        return view;
    }

    /** Waits until the screen shows the text and returns its view. */
    static View await(Fragment fragment, String text) {
        try {
            Host.until(() -> {
                settle();
                return find(fragment.getView(), text) != null;
            }, 5000);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + Host.texts(fragment.getView()));
        }
        return find(fragment.getView(), text);
    }

    /** Waits until the screen no longer shows the text. */
    static void awaitGone(Fragment fragment, String text) {
        Host.until(() -> {
            settle();
            return find(fragment.getView(), text) == null;
        }, 5000);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Long-presses the row showing the text and chooses the context menu entry with that title. */
    static void contextMenu(Fragment fragment, String row, String entry) {
        assertTrue(clickable(fragment, row).performLongClick());
        settle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView list = ((AlertDialog) menu).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(entry))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        }
        settle();
    }

    static void type(Fragment fragment, int editTextId, String text) {
        ((EditText) fragment.getView().findViewById(editTextId)).setText(text);
    }

    /** Types the amount on the open calculator dialog (clearing it first) and inserts it. */
    static void calc(MainActivity activity, String digits) {
        DialogFragment calc = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        View view = calc.getDialog().getWindow().getDecorView();
        int[] buttons = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        view.findViewById(R.id.btnC).performClick();
        for (char c : digits.toCharArray())
            view.findViewById(buttons[c - '0']).performClick();
        view.findViewById(R.id.insert_btn).performClick();
        settle();
    }

    /** Types a count on the open short calculator, CE clearing the preset count first; returns its insert button. */
    private static View typeCount(MainActivity activity, String digits) {
        DialogFragment calc = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        View view = calc.getDialog().getWindow().getDecorView();
        int[] buttons = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        TextView shown = view.findViewById(R.id.amountFull_TV);
        for (int i = 0; i < 10 && shown.getText().toString().trim().length() > 0; i++)
            view.findViewById(R.id.btnCE).performClick();
        for (char c : digits.toCharArray())
            view.findViewById(buttons[c - '0']).performClick();
        return view.findViewById(R.id.insert_btn);
    }

    /** Types a count on the open short calculator and inserts it. */
    static void count(MainActivity activity, String digits) {
        typeCount(activity, digits).performClick();
        settle();
    }

    /**
     * As count, for a count the screen must ignore: insert runs on a helper thread that must end
     * within 30 s, so that a screen looping forever on the count fails the test instead of hanging
     * the run (a count the screen takes would touch its views from that thread).
     */
    static void ignoredCountWithin30s(MainActivity activity, String digits) throws InterruptedException {
        View insert = typeCount(activity, digits);
        Throwable[] failure = new Throwable[1];
        Thread helper = new Thread(insert::performClick);
        helper.setDaemon(true);
        helper.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        helper.start();
        helper.join(30000);
        assertFalse("the screen did not take " + digits + " within 30 s", helper.isAlive());
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
        settle();
    }

    /** Sets the open date picker to the day of the calendar and presses OK. */
    static void pickDate(MainActivity activity, Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("date")).getDialog();
        dialog.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Enters an income or expense on Wallet from a main-screen button; a date makes it dated (a future one planned). */
    static void transaction(MainActivity activity, int button, String amount, Calendar date, String... categoryPath) {
        navMain(activity);
        click(current(activity), button);
        Fragment transaction = current(activity);
        calc(activity, amount);
        click(transaction, R.id.category_Btn);
        for (String name : categoryPath)
            click(current(activity), name);
        click(transaction, R.id.accountButton);
        click(current(activity), "Wallet");
        if (date != null) {
            click(transaction, R.id.dateButton);
            pickDate(activity, date);
        }
        click(transaction, R.id.save_imageView);
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        current(activity);
    }

    static int count(String sql, String... args) {
        return Integer.parseInt(value("select count(*) from (" + sql + ")", args));
    }

    static double amount(String sql, String... args) {
        return Double.parseDouble(value(sql, args));
    }

    static String value(String sql, String... args) {
        try (Cursor cursor = AppManager.getDbHelper().getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
