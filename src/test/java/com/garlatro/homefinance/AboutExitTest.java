// About: version, rate, help translate, invite and the +1 stand-in; exit from the drawer and by two back presses within 2 s.
package com.garlatro.homefinance;

import android.content.Intent;
import android.view.View;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.AboutFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts the app with USD chosen as the currency, then drives it through the drawer or
 * the back key.
 */
public class AboutExitTest extends AppTest {

    /**
     * This is the first text of the About screen and the only text shown on the way out.
     */
    private static final String NAME = "Home Finance v.1.0";

    @Test
    public void aboutShowsVersionAndSendsRateTranslateAndInviteIntents() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        HomeSteps.drawer(activity, R.id.nav_about);
        View about = HomeSteps.current(activity).getView();
        // These are the About screen's texts in order, ending with the +1 label.
        assertEquals(Arrays.asList(NAME, "Rate the app", "Help translate the app into your language.",
                "Help to translate the app", "+1"), Host.texts(about));
        // Earlier starts are cleared so the next call returns the rate intent.
        shadowOf(activity).clearNextStartedActivities();

        about.findViewById(R.id.rateApp_button).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.garlatro.homefinance", rate.getDataString());

        about.findViewById(R.id.helpTranslate_button).performClick();
        // The translate button starts a chooser, and the mail intent sits inside it under
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"translate@app-support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help to translate the app", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.share_imageView).performClick();
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        // The invitation is started for a result with request code 1004.
        assertEquals(1004, invite.requestCode);
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
        // nothing on this machine handles the invitation
        assertNull(activity.getPackageManager().resolveActivity(invite.intent, 0));
        // Having no handler for the invitation must not close the app.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitFromDrawerShowsOnlyNameThenFinishes() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        HomeSteps.drawer(activity, R.id.nav_exitApp);
        // Exiting from the drawer first shows the About screen with only the name.
        assertTrue(HomeSteps.current(activity) instanceof AboutFragment);
        assertEquals(Collections.singletonList(NAME), Host.texts(HomeSteps.current(activity).getView()));
        // The finish comes after a delay, so the test waits for it instead of checking at once.
        Host.until(activity::isFinishing, 5000);
    }

    @Test
    public void twoBackPressesWithinTwoSecondsFinish() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        String exit = activity.getString(R.string.exit);
        activity.onBackPressed();
        // A first press only shows the exit toast.
        assertEquals(exit, ShadowToast.getTextOfLatestToast());

        // the mistake: the second press comes too late and only counts as a first one
        Host.sleep(2100);
        // The toast is reset so the next check sees the toast from this press, not the old one.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(exit, ShadowToast.getTextOfLatestToast());
        // A press that comes too late leaves the main screen in place.
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);
        assertFalse(activity.isFinishing());

        // This third press comes within 2 s of the second, so it leads to the name-only screen and
        // then the finish.
        activity.onBackPressed();
        assertTrue(HomeSteps.current(activity) instanceof AboutFragment);
        assertEquals(Collections.singletonList(NAME), Host.texts(HomeSteps.current(activity).getView()));
        Host.until(activity::isFinishing, 5000);
    }
}
