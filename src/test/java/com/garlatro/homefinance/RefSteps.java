// Steps of the reference-data tests: start with a main currency, drawer items, the current screen, rows, context menus, calculator, database rows.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Static steps only, with a private constructor; every step that acts idles the app afterwards so
 * posted work has run before the next check.
 */
final class RefSteps {

    private RefSteps() {
    }
    static <T extends Fragment> T open(MainActivity activity, int navId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        return current(activity);
    }

    /** The toolbar's home (up) button. */
    static <T extends Fragment> T home(MainActivity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        return current(activity);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T current(MainActivity activity) {
        // Idling before and after running pending transactions lets both the queued fragment
        // changes and the work they post finish; the cast is unchecked, so a wrong T fails only
        // where the caller uses the result.
        Host.idle();
        activity.getFragmentManager().executePendingTransactions();
        Host.idle();
        return (T) activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    static void click(Fragment fragment, int id) {
        view(fragment, id).performClick();
        // Handlers often post their work, so the idle makes its effects visible to the caller.
        Host.idle();
    }

    static void type(Fragment fragment, int id, String text) {
        ((EditText) view(fragment, id)).setText(text);
    }

    /** Lays a list out on a phone-sized screen so that its rows exist. */
    static ViewGroup laidOut(Fragment fragment, int id) {
        Host.idle();
        ViewGroup list = view(fragment, id);
        // Exact 1080 by 20000 pixel specs make the list create children for every row that fits in
        // that height; rows beyond it do not exist as views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The clickable part (child rowPart) of the row of the list that shows the text. */
    static View row(Fragment fragment, int listId, String text, int rowPart) {
        // Waits until the text is among the rows before laying out again, then returns the part of
        // the first child that contains it.
        awaitRows(fragment, listId, rows -> rows.contains(text));
        ViewGroup list = laidOut(fragment, listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i).findViewById(rowPart);
        throw new AssertionError("no row " + text + " in " + rowTexts(fragment, listId));
    }

    static List<String> rowTexts(Fragment fragment, int listId) {
        // Texts of all children go into one flat list, so which text came from which row is lost.
        ViewGroup list = laidOut(fragment, listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.addAll(Host.texts(list.getChildAt(i)));
        return out;
    }

    /** Waits for the list's loader (on the app's threads) until its rows pass the check, and returns them. */
    static List<String> awaitRows(Fragment fragment, int listId, Predicate<List<String>> check) {
        // Each snapshot is kept so that when the wait fails the error reports the rows seen last;
        // add hands the same rows on to the check.
        List<List<String>> last = new ArrayList<>();
        try {
            Host.until(() -> check.test(add(last, rowTexts(fragment, listId))), 5000);
        } catch (AssertionError e) {
            throw new AssertionError("rows " + last.get(last.size() - 1), e);
        }
        return last.get(last.size() - 1);
    }

    private static List<String> add(List<List<String>> all, List<String> rows) {
        all.add(rows);
        return rows;
    }

    /** Long-presses a view and picks the context menu item with that title. */
    static void contextMenu(View pressed, String title) {
        // Resetting first makes getLatestDialog return the menu opened by this press and not an
        // older dialog.
        ShadowDialog.reset();
        pressed.performLongClick();
        Host.idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
            if (titles.get(i).equals(title)) {
                // The row view comes fresh from the adapter, and both position and id are the
                // index.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no context item " + title + " in " + titles);
    }

    /** Enters an amount on the calculator dialog and inserts it. */
    static void calculator(MainActivity activity, String digits) {
        // The calculator is found by its fragment tag; digits index the key table by char minus
        // '0', so only 0 to 9 are accepted, for example "935" presses btn9, btn3, btn5.
        DialogFragment calc = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("com.garlatro.homefinance.calc");
        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
                R.id.btn7, R.id.btn8, R.id.btn9};
        // Pressing C first clears any earlier entry, so an empty string clears and inserts
        // nothing.
        calc.getDialog().findViewById(R.id.btnC).performClick();
        for (char key : digits.toCharArray())
            calc.getDialog().findViewById(keys[key - '0']).performClick();
        calc.getDialog().findViewById(R.id.insert_btn).performClick();
        Host.idle();
    }

    /** Rows of a query, each column as a string. */
    static List<List<String>> rows(String sql, String... args) {
        List<List<String>> out = new ArrayList<>();
        // The cursor is closed by try-with-resources; args fill the ? placeholders in order, and
        // each column is read with getString.
        try (Cursor c = AppManager.getDbHelper().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.add(c.getString(i));
                out.add(row);
            }
        }
        return out;
    }
}
