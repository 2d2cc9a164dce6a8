// App lock: a password or PIN set in Settings guards the next start and a return after more than 60 s in the background.
package com.garlatro.homefinance;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.SettingsFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.RequestPasswordFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test turns on a protection from Settings, then restarts or backgrounds the app and checks
 * which screen appears.
 */
public class AppLockTest extends AppTest {

    /**
     * This is the tag of the dialog fragment where a new password or PIN is typed twice.
     */
    private static final String NEW_PASSWORD = "com.garlatro.homefinance.password";

    @Test
    public void passwordFromSettingsGuardsNextStartAndLongBackground() throws Exception {
        Dialog dialog = openNewPasswordDialog("pref_key_password_protection");
        MainActivity activity = (MainActivity) dialog.getOwnerActivity();
        // An empty pair gives the isEmptyPassword toast and a pair that differs gives badPassword;
        // neither closes the dialog.
        assertEquals(activity.getString(R.string.isEmptyPassword), pressOk(dialog, R.id.password_editText, "", R.id.repeatPassword_editText, ""));
        assertEquals(activity.getString(R.string.badPassword), pressOk(dialog, R.id.password_editText, "abc", R.id.repeatPassword_editText, "abd"));
        pressOk(dialog, R.id.password_editText, "abc", R.id.repeatPassword_editText, "abc");
        // A matching pair closes the dialog.
        assertNull(activity.getFragmentManager().findFragmentByTag(NEW_PASSWORD));
        // The password is not stored as typed.
        assertNotEquals("abc", prefs().getString("pref_key_password", null));

        Host.reset();
        ActivityController<MainActivity> controller = Host.start();
        activity = controller.get();
        // The next start opens the lock screen instead of the main screen.
        assertTrue(HomeSteps.current(activity) instanceof RequestPasswordFragment);
        HomeSteps.drawer(activity, R.id.nav_settings_common);
        // The drawer cannot get past the lock.
        assertTrue(HomeSteps.current(activity) instanceof RequestPasswordFragment);
        EditText password = activity.findViewById(R.id.password_ETxt);
        password.setText("abd");
        Host.idle();
        // A wrong password keeps the lock screen up.
        assertTrue(HomeSteps.current(activity) instanceof RequestPasswordFragment);
        password.setText("abc");
        Host.idle();
        // The right text unlocks as soon as it is typed, with no button press.
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);

        // Thirty seconds away is below the 60 s limit, so no lock appears.
        background(controller, 30_000);
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);
        // Sixty-one seconds away brings the lock back.
        background(controller, 61_000);
        assertTrue(HomeSteps.current(activity) instanceof RequestPasswordFragment);
        ((EditText) activity.findViewById(R.id.password_ETxt)).setText("abc");
        Host.idle();
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);

        // a password that an earlier version kept in plain text still opens the app
        prefs().edit().putString("pref_key_password", "old").commit();
        // The old plain value is written before this restart, so the start reads it.
        Host.reset();
        activity = Host.start().get();
        ((EditText) activity.findViewById(R.id.password_ETxt)).setText("old");
        Host.idle();
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);
    }

    @Test
    public void pinFromSettingsGuardsNextStartThroughKeypad() throws Exception {
        Dialog dialog = openNewPasswordDialog("pref_key_pin_protection");
        MainActivity activity = (MainActivity) dialog.getOwnerActivity();
        // PINs that differ give the badPIN toast.
        assertEquals(activity.getString(R.string.badPIN), pressOk(dialog, R.id.pin_editText, "1234", R.id.repeatPin_editText, "1243"));
        pressOk(dialog, R.id.pin_editText, "1234", R.id.repeatPin_editText, "1234");
        assertTrue(prefs().getBoolean("pref_key_pin_protection", false));
        // Turning on the PIN turns off password protection, so only one lock is active.
        assertFalse(prefs().getBoolean("pref_key_password_protection", true));

        Host.reset();
        ActivityController<MainActivity> controller = Host.start();
        activity = controller.get();
        assertTrue(HomeSteps.current(activity) instanceof RequestPasswordFragment);
        for (int key : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn5})
            activity.findViewById(key).performClick();
        activity.findViewById(R.id.insert_btn).performClick();
        Host.idle();
        // Typing 1235 and pressing insert gives the incorrectPassword toast and keeps the lock
        // screen up.
        assertEquals(activity.getString(R.string.incorrectPassword), ShadowToast.getTextOfLatestToast());
        assertTrue(HomeSteps.current(activity) instanceof RequestPasswordFragment);
        activity.findViewById(R.id.btnCE).performClick();
        // CE removes only the last digit, so 1235 becomes 123.
        assertEquals("123", ((EditText) activity.findViewById(R.id.pin_ETxt)).getText().toString());
        // Adding 4 makes the right PIN, and it unlocks without pressing insert.
        activity.findViewById(R.id.btn4).performClick();
        Host.idle();
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);

        // after a long background the PIN leads back to the screen that was open
        HomeSteps.drawer(activity, R.id.nav_settings_common);
        background(controller, 61_000);
        assertTrue(HomeSteps.current(activity) instanceof RequestPasswordFragment);
        for (int key : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4})
            activity.findViewById(key).performClick();
        Host.idle();
        // After unlocking, the app returns to Settings, which was open before going to the
        // background.
        assertTrue(HomeSteps.current(activity) instanceof SettingsFragment);
    }

    @Test
    public void closingNewPasswordDialogWithoutPasswordLeavesAppOpen() {
        Dialog dialog = openNewPasswordDialog("pref_key_password_protection");
        // Cancelling without a password leaves the box unticked, and the next start has no lock.
        dialog.cancel();
        Host.idle();
        assertFalse(prefs().getBoolean("pref_key_password_protection", true));

        Host.reset();
        MainActivity activity = Host.start().get();
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);
    }

    @Test
    public void turningTheScreenWithTheNewPasswordDialogOpenKeepsTheProtection() {
        ActivityController<MainActivity> controller = Host.start();
        HomeSteps.chooseCurrency(controller.get(), "USD");
        HomeSteps.drawer(controller.get(), R.id.nav_settings_common);
        HomeSteps.clickPreference(controller.get(), "pref_key_password_protection");
        // The activity is rebuilt while the dialog is open. The dialog comes back under the same
        // tag, and its OK still turns the protection on.
        controller.recreate();
        Host.idle();
        DialogFragment fragment = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(NEW_PASSWORD);
        pressOk(fragment.getDialog(), R.id.password_editText, "abc", R.id.repeatPassword_editText, "abc");
        assertTrue(prefs().getBoolean("pref_key_password_protection", false));
    }

    /** Starts the app, chooses a currency, opens Settings from the drawer and ticks the protection box. */
    private static Dialog openNewPasswordDialog(String key) {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        HomeSteps.drawer(activity, R.id.nav_settings_common);
        assertTrue(HomeSteps.current(activity) instanceof SettingsFragment);
        HomeSteps.clickPreference(activity, key);
        // The dialog is reached through its fragment, found by tag.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(NEW_PASSWORD);
        return fragment.getDialog();
    }

    /** Types both fields and presses OK; returns the toast shown, or null. */
    private static String pressOk(Dialog dialog, int field, String value, int repeatField, String repeat) {
        // The toast is reset so a null return means this press showed no toast.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(field)).setText(value);
        ((EditText) dialog.findViewById(repeatField)).setText(repeat);
        dialog.findViewById(R.id.ok_Button).performClick();
        Host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sends the app to the background and back. The app measures the time away with the wall
     * clock, which a test cannot move on, so the stop time it noted is moved back by the time away.
     */
    private static void background(ActivityController<MainActivity> controller, long millis) throws Exception {
        // The steps run in the same order as a real move to the background: pause, save state,
        // then stop.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // This reads MainActivity's private field by name, so renaming mStopTime makes the call
        // throw NoSuchFieldException.
        Field stopTime = MainActivity.class.getDeclaredField("mStopTime");
        stopTime.setAccessible(true);
        // For example, a stop noted at time T with millis 61_000 becomes T-61000, so on return the
        // app measures more than 60 s away.
        stopTime.setLong(controller.get(), stopTime.getLong(controller.get()) - millis);
        // The activity returns through restart, start and resume, the path back from the
        // background.
        controller.restart().start().resume();
        Host.idle();
    }

    private static SharedPreferences prefs() {
        // These are the app's default preferences, the same ones the settings screen writes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
