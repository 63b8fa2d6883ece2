/*
 * Supplies the static helpers the other tests use to launch the app and move around it, and tests
 * navigation itself. startApp runs the splash, advances the main looper by one second and builds
 * MainActivity from the intent the splash started. content idles and then returns the fragment in
 * main_content, and settle and openFromDrawer play the drawer's slide frame by frame. The tests
 * check that each drawer item and landing button shows its screen and title, and that back, the
 * drawer header and closing the drawer all leave the landing showing.
 */
package io.norvito.aadhaar;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.ui.activities.SplashActivity;
import io.norvito.aadhaar.ui.fragments.LandingFragment;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import io.norvito.aadhaar.ui.fragments.AadharStatusFragment;
import io.norvito.aadhaar.ui.fragments.DownloadAadharFragment;
import io.norvito.aadhaar.ui.fragments.FaqsFragment;
import io.norvito.aadhaar.ui.fragments.FindAadharFragment;
import io.norvito.aadhaar.ui.fragments.LinkAadhaarFragment;
import io.norvito.aadhaar.ui.fragments.LinkingStatusFragment;
import io.norvito.aadhaar.ui.fragments.LocateCenterFragment;
import io.norvito.aadhaar.ui.fragments.UpdateAadharGroupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndNavigationTest extends AppTestBase {

    static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must start the next activity within this one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash has to finish itself so it is not left under the main screen.
        assertTrue(splash.isFinishing());
        // Building with the splash's intent gives MainActivity any extras the splash put on it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static Fragment content(AppCompatActivity activity) {
        // Idles first so that pending fragment transactions are committed before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Draws frames for the drawer's slide, as the renderer would.
     */
    static void settle(DrawerLayout drawer) {
        // Sixty frames of 16 ms each add up to 960 ms of looper time; computeScroll moves the
        // drawer one step per frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * Opens the drawer and picks the item, as a user would.
     */
    static void openFromDrawer(MainActivity main, int item) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(((NavigationView) main.findViewById(R.id.main_navigation_drawer)).getMenu()
                .performIdentifierAction(item, 0));
        // The second settle lets the drawer finish closing after the choice.
        settle(drawer);
    }

    @Test
    public void splashHandsOverToTheLanding() {
        MainActivity main = startApp();
        assertEquals(main.getString(R.string.drawer_closed), main.getSupportActionBar().getTitle());
        assertTrue(content(main) instanceof LandingFragment);
    }

    @Test
    public void drawerItemsAndLandingButtonsOpenTheirScreens() {
        MainActivity main = startApp();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        NavigationView navigation = (NavigationView) main.findViewById(R.id.main_navigation_drawer);
        // items, screens and titles are parallel arrays: entry i of each belongs together, so all
        // three must change together.
        int[] items = {R.id.navigation_item_1, R.id.navigation_item_2, R.id.navigation_item_8,
                R.id.navigation_item_3, R.id.navigation_item_5, R.id.navigation_item_6,
                R.id.navigation_item_10, R.id.navigation_item_9};
        Class<?>[] screens = {DownloadAadharFragment.class, AadharStatusFragment.class,
                LinkingStatusFragment.class, UpdateAadharGroupFragment.class, FindAadharFragment.class,
                LocateCenterFragment.class, LinkAadhaarFragment.class, FaqsFragment.class};
        int[] titles = {R.string.download_aadhar_string, R.string.aadhar_status_string,
                R.string.aadhar_linking_status_string, R.string.update_aadhar_string,
                R.string.find_aadhar_string, R.string.locate_enroll_center_string,
                R.string.link_aadhar_string, R.string.faqs_string};
        for (int i = 0; i < items.length; i++) {
            openFromDrawer(main, items[i]);
            assertTrue(screens[i].isInstance(content(main)));
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle());
            // The chosen drawer item is marked as checked.
            assertTrue(navigation.getMenu().findItem(items[i]).isChecked());
        }
        // The header leads back to the landing.
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        navigation.getHeaderView(0).performClick();
        settle(drawer);
        assertTrue(content(main) instanceof LandingFragment);

        // buttons and tabs are parallel arrays in the same way; the landing has no button for the
        // find-Aadhaar or FAQ screens.
        int[] buttons = {R.id.download_aadhaar_tab, R.id.aadhaar_status_button,
                R.id.aadhaar_linking_status_button, R.id.update_aadhaar_button,
                R.id.locate_enrol_center_button, R.id.link_aadhaar_button};
        Class<?>[] tabs = {DownloadAadharFragment.class, AadharStatusFragment.class,
                LinkingStatusFragment.class, UpdateAadharGroupFragment.class,
                LocateCenterFragment.class, LinkAadhaarFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            content(main).getView().findViewById(buttons[i]).performClick();
            assertTrue(tabs[i].isInstance(content(main)));
            // Back returns to the landing, restores the closed-drawer title and leaves no drawer
            // item checked.
            main.onBackPressed();
            assertTrue(content(main) instanceof LandingFragment);
            assertEquals(main.getString(R.string.drawer_closed), main.getSupportActionBar().getTitle());
            for (int item : items) {
                assertFalse(navigation.getMenu().findItem(item).isChecked());
            }
        }
        content(main).getView().findViewById(R.id.open_drawer).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Closed without a choice, it leaves the landing in place.
        drawer.closeDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(content(main) instanceof LandingFragment);
    }
}
