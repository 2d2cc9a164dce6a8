// Steps shared by the first-start, main-screen and app-lock tests: choose the main currency, drawer, preferences, database reads.
package com.garlatro.homefinance;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.objects.references.Currency;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

final class HomeSteps {

    static final String CHOOSER = "com.garlatro.homefinance.main_currency";

    private HomeSteps() {
    }

    /** Picks the currency with this short name in the main-currency chooser that the main screen shows. */
    static void chooseCurrency(Activity activity, String shortName) {
        DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag(CHOOSER);
        ListView list = chooser.getDialog().findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Currency) adapter.getItem(i)).getShortName().equals(shortName)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                Host.idle();
                activity.getFragmentManager().executePendingTransactions();
                return;
            }
        }
        throw new AssertionError("no currency " + shortName);
    }

    /** Starts the app from the launcher and chooses the main currency. */
    static MainActivity startWithCurrency(String shortName) {
        MainActivity activity = Host.start().get();
        chooseCurrency(activity, shortName);
        return activity;
    }

    static Fragment current(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    static void drawer(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
    }

    /** Clicks the preference row with this key in the preference screen shown. */
    static void clickPreference(Activity activity, String key) {
        ListView list = ((PreferenceFragment) current(activity)).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** First column of the first row of a query on the app's database, or null. */
    static String value(String sql, String... args) {
        try (Cursor cursor = AppManager.getDbHelper().getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
