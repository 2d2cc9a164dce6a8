// Subscriptions: with Google Play's billing absent the screen shows no plan and Buy grants nothing; the free gold week runs to its end date and is offered once.
package com.garlatro.homefinance;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.SubscriptionsFragment;
import com.garlatro.homefinance.main.utils.permissions.Subscriptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionsTest extends AppTest {

    /**
     * The four paid plan buttons: silver month, silver year, gold month and gold year. The test
     * taps each one and expects none of them to start an activity or grant a plan.
     */
    private static final int[] BUY = {R.id.silver_month_BTN, R.id.silver_year_BTN, R.id.gold_month_BTN, R.id.gold_year_BTN};

    @Test
    public void unpaidScreenBuyGrantsNothingFreeWeekGrantsGoldOnce() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        // Clears activities started during startup, so the null check further down sees only what
        // the four Buy taps started.
        shadowOf(activity).clearNextStartedActivities();
        View screen = open(activity);
        assertEquals(View.GONE, screen.findViewById(R.id.current_plan_TV).getVisibility());
        // With no plan the current-plan line is hidden, so the visible texts start at Silver and
        // end with the free gold week button.
        assertEquals("[Silver, Month, Year, Gold, Month, Year, Free gold week]", Host.texts(screen).toString());
        for (int id : BUY) {
            screen.findViewById(id).performClick();
            Host.idle();
        }
        // Null means that none of the four taps launched a purchase flow.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(subscriptions().isSilverOrGold());
        // With a default of true, this passes only when pref_enable is stored as false, not when
        // it is merely absent.
        assertFalse(premiumPrefs().getBoolean("pref_enable", true));
        assertEquals(View.GONE, screen.findViewById(R.id.current_plan_TV).getVisibility());

        screen.findViewById(R.id.gold_free_BTN).performClick();
        Host.idle();
        assertTrue(subscriptions().isGold());
        // The free-week start is kept twice: as fr in the pref_pr preferences and as the fr value
        // in the Constants table. Both must hold the same millisecond time.
        long start = premiumPrefs().getLong("fr", 0);
        assertEquals(String.valueOf(start), DbConstants.getValue("fr"));
        // The expected end is the start date plus 8 calendar days at 23:59:59 local time. For
        // example, a start on the 3rd at 10:00 ends on the 11th at 23:59:59, shown in the default
        // date-time format.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        end.add(Calendar.DATE, 8);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        String plan = "Current plan: Gold\n (until " + DateFormat.getDateTimeInstance().format(end.getTime()) + ")";
        // Once Gold is active, the free-week button drops out of the texts and the plan line with
        // its end date comes first.
        assertEquals(Arrays.asList(plan, "Silver", "Month", "Year", "Gold", "Month", "Year"), Host.texts(screen));

        // a new start: still Gold, and the free week is not offered again
        Host.reset();
        activity = Host.start().get();
        // After a new start the app must still report Gold from what it stored, and the free-week
        // button stays hidden, so the week is offered only once.
        assertTrue(subscriptions().isGold());
        screen = open(activity);
        assertEquals(View.GONE, screen.findViewById(R.id.gold_free_BTN).getVisibility());
        assertEquals(plan, ((TextView) screen.findViewById(R.id.current_plan_TV)).getText().toString());
    }

    @Test
    public void freeWeekEndsAfterItsEndDate() {
        MainActivity activity = HomeSteps.startWithCurrency("USD");
        open(activity).findViewById(R.id.gold_free_BTN).performClick();
        Host.idle();
        assertTrue(subscriptions().isSilverOrGold());

        // nine days on: the start of the free week moves back, as the clock would move on
        long start = premiumPrefs().getLong("fr", 0) - 9L * 24 * 60 * 60 * 1000;
        // commit() writes at once, so the moved start is stored before the restart. The Constants
        // copy of fr is moved by the same amount, so neither copy keeps the later date.
        premiumPrefs().edit().putLong("fr", start).commit();
        ContentValues moved = new ContentValues();
        moved.put("value", String.valueOf(start));
        AppManager.getDbHelper().getWritableDatabase().update("Constants", moved, "name = ?", new String[]{"fr"});
        // Precondition: moving the start back 9 days puts the end (start plus 8 days, at 23:59:59)
        // on yesterday's date, which is already past. Moving it back 8 days would put the end at
        // today 23:59:59, which is still ahead.
        assertTrue(Subscriptions.getFreeDate().before(Calendar.getInstance()));

        // a new start after the end date has no Gold, and Subscriptions offers no second week
        Host.reset();
        activity = Host.start().get();
        // Gold is checked right after the start and again after the screen has loaded, so neither
        // step can bring it back.
        assertFalse(subscriptions().isSilverOrGold());
        View screen = open(activity);
        assertFalse(subscriptions().isSilverOrGold());
        assertFalse(premiumPrefs().getBoolean("pref_enable", true));
        assertEquals(View.GONE, screen.findViewById(R.id.current_plan_TV).getVisibility());
        // The used week is not offered again, even though it has ended.
        assertEquals(View.GONE, screen.findViewById(R.id.gold_free_BTN).getVisibility());
    }

    /** Opens Subscriptions from the drawer and lets Checkout answer the inventory request. */
    private static View open(MainActivity activity) {
        HomeSteps.drawer(activity, R.id.nav_subscriptions);
        SubscriptionsFragment fragment = (SubscriptionsFragment) HomeSteps.current(activity);
        // Idling after the fragment is fetched lets the screen's pending work, including the
        // inventory answer, finish before the view is returned.
        Host.idle();
        return fragment.getView();
    }

    private static Subscriptions subscriptions() {
        return AppManager.get().getSubscriptios();
    }

    private static SharedPreferences premiumPrefs() {
        // pref_pr holds pref_enable and the free-week start fr that these tests read and move.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_pr", Context.MODE_PRIVATE);
    }
}
