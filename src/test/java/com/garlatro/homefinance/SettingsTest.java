// Settings: vibration, hidden add buttons and the main screen's view set on the Settings screen take effect; the backup-only screen from the backups list.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the app through HomeSteps with a currency and drives it by taps. The private
 * helpers leave the app on the main screen when they return, so the same helper can be called
 * again before and after the settings change.
 */
public class SettingsTest extends AppTest {

    @Test
    public void settingsScreenTurnsOffVibrationAndHidingAndSetsMainScreen() {
        // Baseline before any preference is touched: a calculator key vibrates and the categories
        // add button is GONE after a scroll. The end of this test expects both to be reversed.
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        assertTrue(calculatorKeyVibrates(activity, R.id.income_Btn));
        assertEquals(View.GONE, addButtonAfterScroll(activity));

        // The common settings section is opened from the drawer. Each of the four keys below is
        // clicked once, and only their combined effect on the main screen is checked afterwards.
        HomeSteps.drawer(activity, R.id.nav_settings_common);
        assertTrue(HomeSteps.current(activity) instanceof SettingsFragment);
        for (String key : new String[]{"pref_key_disable_vibrate", "pref_key_disable_hidden_buttons",
                "pref_key_view_currency_on_main_screen", "pref_key_view_main_screen"})
            HomeSteps.clickPreference(activity, key);
        // Going up from settings must land on the main screen. The visible detail block and the
        // hidden rates card are how the two view preferences show there.
        up(activity);
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_detail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rates_cardView).getVisibility());

        // The new transaction button has a different id here than in the baseline because the main
        // screen's view was switched. The same btn1 press must now leave the vibrator idle.
        assertFalse(calculatorKeyVibrates(activity, R.id.insertIncome_imageView));
        assertEquals(View.VISIBLE, addButtonAfterScroll(activity));
    }

    /**
     * The settings menu item opened from the backups list gives a preference screen with only
     * backup keys. Its days-to-keep summary is built from a title string plus the number and ")".
     */
    @Test
    public void backupOnlyScreenHoldsBackupKeysAndShowsDaysToKeep() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        HomeSteps.drawer(activity, R.id.nav_settings_backup);
        // The returned fragment is ignored. The call is made so that the backups screen is current
        // before its menu item is clicked.
        HomeSteps.current(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        // A PreferenceFragment lists its Preference objects in the ListView with id
        // android.R.id.list, so each item can be cast to Preference to read its key.
        ListView list = ((PreferenceFragment) HomeSteps.current(activity)).getView().findViewById(android.R.id.list);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        // The key list is the assert message, so a failure shows which keys were present. The
        // password and main-screen keys belong to other sections, so their absence shows that the
        // screen is filtered.
        assertTrue(keys.toString(), keys.containsAll(Arrays.asList("pref_key_backup_in_drive", "pref_key_days_save_backup")));
        assertFalse(keys.toString(), keys.contains("pref_key_password_protection") || keys.contains("pref_key_view_main_screen"));

        String title = activity.getString(R.string.days_save_backup);
        // setDays returns the summary from before the dialog. Typing "5" first shows the starting
        // title+"0)", and afterwards the summary reads title+"5)".
        assertEquals(title + "0)", setDays(activity, list, "5"));
        assertEquals(title + "5)", ((Preference) list.getItemAtPosition(keys.indexOf("pref_key_days_save_backup"))).getSummary());
        // Confirming an empty entry returns the previous title+"5)". The summary then reads
        // title+"0)", so an empty number is shown as 0.
        assertEquals(title + "5)", setDays(activity, list, ""));  // the mistake: no number shows as 0
        assertEquals(title + "0)", ((Preference) list.getItemAtPosition(keys.indexOf("pref_key_days_save_backup"))).getSummary());
    }

    /** Opens a new transaction from the main screen, presses a calculator key and says whether the phone vibrated. */
    private static boolean calculatorKeyVibrates(MainActivity activity, int newTransactionButton) {
        // This opens the new transaction screen. The calculator dialog appears on it as a
        // DialogFragment that is found by tag.
        activity.findViewById(newTransactionButton).performClick();
        Host.idle();
        DialogFragment calc = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        calc.getDialog().findViewById(R.id.btn1).performClick();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator shadow is read at once, while a vibration started by btn1 is still running.
        boolean vibrated = shadowOf(vibrator).isVibrating();
        // Advancing the main looper by one second lets the vibration end, so it cannot count as
        // vibrating on the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Dismissing the calculator and popping the back stack returns to the main screen for the
        // caller's next step.
        calc.dismiss();
        activity.getFragmentManager().popBackStack();
        HomeSteps.current(activity);
        return vibrated;
    }

    /** Scrolls the categories list down and returns the visibility of its add button. */
    private static int addButtonAfterScroll(MainActivity activity) {
        HomeSteps.drawer(activity, R.id.nav_categories);
        Fragment categories = HomeSteps.current(activity);
        RecyclerView list = categories.getView().findViewById(R.id.reference_RecycleView);
        // The list is polled for up to 10000 ms until it has bound rows, since scrolling an empty
        // RecyclerView moves nothing.
        Host.until(() -> list.getChildCount() > 0, 10000);
        // Scrolling down 300 px is what may hide the add button; visibility is read only after one
        // second of looper time has run.
        list.scrollBy(0, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int visibility = categories.getView().findViewById(R.id.add_fabView).getVisibility();
        // Going up leaves the categories list, so the main screen is current again.
        up(activity);
        return visibility;
    }

    /** The toolbar's up arrow. */
    private static void up(MainActivity activity) {
        // android.R.id.home is the id the framework gives the toolbar's up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.idle();
    }

    /** Types the days to keep and presses OK; returns the summary shown before. */
    private static String setDays(MainActivity activity, ListView list, String days) {
        for (int i = 0; i < list.getCount(); i++) {
            Preference pref = (Preference) list.getItemAtPosition(i);
            if ("pref_key_days_save_backup".equals(pref.getKey())) {
                // String.valueOf turns a null summary into the text "null" instead of throwing.
                String before = String.valueOf(pref.getSummary());
                // performItemClick needs a row view, so one is built fresh from the adapter for
                // position i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.idle();
                // The latest dialog is the preference's edit dialog, and its text field has the
                // framework id android.R.id.edit.
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(android.R.id.edit)).setText(days);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Host.idle();
                return before;
            }
        }
        // The loop returns only when it finds the key, so reaching this throw means the screen has
        // no days-to-keep preference.
        throw new AssertionError("no days to keep");
    }
}
