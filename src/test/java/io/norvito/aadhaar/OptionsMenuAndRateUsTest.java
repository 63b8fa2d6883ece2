/*
 * Covers the toolbar's options menu and the rate-us dialog. install registers an activity of
 * another package in Robolectric's package manager, so that the app's implicit intents have
 * something to resolve to. The feedback test reads the chooser-wrapped email and then drives the
 * share provider. rate stores the "show_dialog" counter before start-up and presses a button if
 * the dialog appears. The rate-us test chains several starts over one preference store, so each
 * step's expected counter depends on the steps before it.
 */
package io.norvito.aadhaar;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.utils.DB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OptionsMenuAndRateUsTest extends AppTestBase {

    /**
     * Installs another app's activity that answers the filter.
     */
    private static ComponentName install(String pkg, IntentFilter filter) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without that
        // category would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
        return activity;
    }

    @Test
    public void feedbackMailsTheSystemInformationAndShareOffersTheAppLink() throws Exception {
        // One app that takes plain-text shares, for the share menu to list.
        ComponentName target = install("com.example.chat", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        MainActivity main = StartAndNavigationTest.startApp();

        shadowOf(main).clickMenuItem(R.id.menu_item_feedback);
        // Feedback is sent through a chooser, and the email intent itself travels in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Aadhaar Portal app feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String info = email.getStringExtra(Intent.EXTRA_TEXT);
        // info is passed as the failure message, so a mismatch prints the whole text.
        assertTrue(info, info.startsWith("System Information:") && info.contains("App Version: 1.0"));

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        MenuItem share = menu.findItem(R.id.menu_item_share);
        assertTrue(MenuItemCompat.getActionProvider(share) instanceof ShareActionProvider);
        // Tapping share lists the apps that take the provider's share intent; picking one sends it.
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        SubMenu apps = share.getSubMenu();
        assertTrue(apps.performIdentifierAction(apps.getItem(0).getItemId(), 0));
        // The sent intent is read from the application's shadow, not the activity's.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(target, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=io.norvito.aadhaar",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Starts the app with the given counter and, if the rate-us dialog shows, presses the button.
     */
    private static MainActivity rate(int counter, int button) {
        SharedPreferences db = DB.get(RuntimeEnvironment.getApplication());
        db.edit().putInt("show_dialog", counter).commit();
        // The dialog from before start-up is kept, so that "no dialog" can be checked as the
        // latest dialog staying the same object.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        MainActivity main = StartAndNavigationTest.startApp();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A button of 0 means the dialog must not appear at this count.
        if (button == 0) {
            assertSame(before, dialog);
        } else {
            assertTrue(dialog.isShowing());
            assertEquals("Rate us!", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
            ((AlertDialog) dialog).getButton(button).performClick();
            // Idling lets the click's handler run and store its answer before the caller reads the
            // counter.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    @Test
    public void rateUsShowsOnEveryFifthCountAndEachAnswerIsKept() throws Exception {
        SharedPreferences db = DB.get(RuntimeEnvironment.getApplication());
        // Traced: a count of 5 shows the dialog and the neutral button leaves 4; 4 shows nothing;
        // 10 shows it and the negative button leaves -1; 0 shows it and the positive button also
        // leaves -1.
        rate(5, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(4, db.getInt("show_dialog", 0));
        rate(4, 0);
        rate(10, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, db.getInt("show_dialog", 0));

        MainActivity main = rate(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=io.norvito.aadhaar"),
                shadowOf(main).getNextStartedActivity().getData());
        assertEquals(-1, db.getInt("show_dialog", 0));

        // Without a market app the store's web page opens instead.
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addDataScheme("https");
        install("com.example.browser", https);
        // With activity checking on, starting an intent that nothing resolves fails, so the
        // market: link fails and the app falls back to the https page that the installed browser
        // answers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main = rate(5, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=io.norvito.aadhaar"),
                shadowOf(main).getNextStartedActivity().getData());
        assertEquals(-1, db.getInt("show_dialog", 0));
    }
}
