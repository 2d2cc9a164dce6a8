// A start from the launcher reaches the main screen with the main-currency chooser and the drawer.
package com.garlatro.homefinance;

import android.app.DialogFragment;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherReachesMainScreenWithCurrencyChooserAndDrawer() {
        MainActivity activity = Host.start().get();

        // The master container must already hold MainScreenFragment, before any currency is
        // chosen. The chooser is found by its tag in the same fragment manager, and its dialog
        // must be showing, not only added.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer) instanceof MainScreenFragment);
        DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.main_currency");
        assertNotNull(chooser);
        assertTrue(chooser.getDialog().isShowing());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening with animate set to false lets the drawer reach its open state after one idle
        // pass instead of waiting for an animation.
        drawer.openDrawer(GravityCompat.START, false);
        Host.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // 19 is the full item count of the navigation menu, so adding or removing a drawer entry
        // breaks this check.
        assertEquals(19, menu.size());
        assertNotNull(menu.findItem(R.id.nav_transactions));
    }

}
