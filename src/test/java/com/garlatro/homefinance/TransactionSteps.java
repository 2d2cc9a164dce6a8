// Steps a user takes in the transaction tests: start with a main currency, drawer, taps on texts, calculator, lists, rows read back.
package com.garlatro.homefinance;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class TransactionSteps {

    private TransactionSteps() {
    }

    /** Starts the app from the launcher and picks the main currency whose row shows the text. */
    static ActivityController<MainActivity> start(String currency) {
        ActivityController<MainActivity> controller = Host.start();
        HomeSteps.chooseCurrency(controller.get(), currency);
        return controller;
    }

    /** Starts with RUB (the wallet the app makes) and adds an account "Card" in USD with an opening balance. */
    static MainActivity startWithTwoAccounts() {
        MainActivity a = start("RUB").get();
        drawer(a, R.id.nav_accounts);
        tapId(a, R.id.add_fabView);
        ((EditText) view(a).findViewById(R.id.accountName_editText)).setText("Card");
        tapId(a, R.id.accountCurrency_Btn);
        tap(a, "USD");
        tapId(a, R.id.accountAmount_editText);
        calc(a, "500");
        tapId(a, R.id.save_imageView);
        a.getFragmentManager().popBackStackImmediate();
        current(a);
        return a;
    }

    static Fragment current(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        Host.idle();
        return activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    static View view(Activity activity) {
        return current(activity).getView();
    }

    static void drawer(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        current(activity);
    }

    /** Lays the views out as a frame would, so that lists bind their rows. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
    }

    /** Waits until a visible text view under the root shows the text, and returns it. */
    static TextView find(View root, String text) {
        TextView[] found = new TextView[1];
        Host.until(() -> {
            layout(root);
            found[0] = search(root, text);
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    private static TextView search(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = search(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The view that shows the text, or its nearest parent that takes taps. */
    static View target(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton))
            view = (View) view.getParent();
        return view;
    }

    static void tap(View root, String text) {
        target(root, text).performClick();
        Host.idle();
    }

    static void tap(Activity activity, String text) {
        tap(view(activity), text);
    }

    static void tapId(View root, int id) {
        root.findViewById(id).performClick();
        Host.idle();
    }

    static void tapId(Activity activity, int id) {
        tapId(view(activity), id);
    }

    /** Long-presses the journal or template row that shows the text and picks the context menu item. */
    static void rowMenu(Activity activity, String text, int itemId) {
        target(view(activity), text).performLongClick();
        Host.idle();
        current(activity).onContextItemSelected(new RoboMenuItem(itemId));
        Host.idle();
    }

    /** Types the keys on the open calculator (digits, + - * / . = and < for delete) and presses insert. */
    static void calc(Activity activity, String keys) {
        DialogFragment calc = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        View view = calc.getView();
        tapId(view, R.id.btnC);
        for (char c : keys.toCharArray()) {
            int index = "+-*/.=<".indexOf(c);
            tapId(view, index >= 0 ? new int[]{R.id.btnPlus, R.id.btnMinus, R.id.btnMultiplication, R.id.btnDivide,
                    R.id.btnDot, R.id.btnIs, R.id.btnCE}[index]
                    : activity.getResources().getIdentifier("btn" + c, "id", activity.getPackageName()));
        }
        tapId(view, R.id.insert_btn);
    }

    /** Enters an income or expense from a main screen button; a null category or account is left as it comes. */
    static void entry(Activity a, int button, String amount, String account, String category, String description) {
        tapId(a, button);
        calc(a, amount);
        if (account != null) {
            tapId(a, R.id.accountButton);
            tap(a, account);
        }
        if (category != null) {
            tapId(a, R.id.category_Btn);
            tap(a, category);
        }
        if (description != null)
            ((EditText) view(a).findViewById(R.id.description_editText)).setText(description);
        tapId(a, R.id.save_imageView);
    }

    /** The rows of a query, each as its values joined by spaces. */
    static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = AppManager.getDbHelper().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++)
                    values.add(c.getString(i));
                out.add(String.join(" ", values));
            }
        }
        return out;
    }

    static String balance(String account) {
        return rows("select value from ref_Accounts where name = ?", account).get(0);
    }

    /** The screen's texts once they pass the check (lists load on other threads), or after 10 s. */
    static String screen(Activity activity, Predicate<String> check) {
        long end = System.currentTimeMillis() + 30000;
        String text;
        do {
            Host.sleep(100);
            Host.idle();
            layout(activity.getWindow().getDecorView());
            text = String.join(" | ", Host.screenTexts(activity));
        } while (!check.test(text) && System.currentTimeMillis() < end);
        return text;
    }
}
