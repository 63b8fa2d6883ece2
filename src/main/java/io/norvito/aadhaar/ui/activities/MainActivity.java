/*
 * Hosts the main screen: a toolbar, a navigation drawer and one content area that shows either the
 * landing screen or a feature fragment. Drawer picks, header taps and landing-screen tabs all end
 * in replaceFragmentHelper, which maps a position from 0 to 8 onto a fragment, a checked menu item
 * and a title from sTitles. Drawer picks only record mCurrentPosition, and the swap happens in
 * DrawerToggle.onDrawerClosed, after the drawer has shut. The activity also subscribes to
 * messaging topics, logs analytics, shows a periodic rating prompt and handles the share, feedback
 * and contacts menu actions.
 */
package io.norvito.aadhaar.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.ui.fragments.AadharStatusFragment;
import io.norvito.aadhaar.ui.fragments.BaseFragment;
import io.norvito.aadhaar.ui.fragments.DownloadAadharFragment;
import io.norvito.aadhaar.ui.fragments.FaqsFragment;
import io.norvito.aadhaar.ui.fragments.FindAadharFragment;
import io.norvito.aadhaar.ui.fragments.LandingFragment;
import io.norvito.aadhaar.ui.fragments.LinkAadhaarFragment;
import io.norvito.aadhaar.ui.fragments.LinkingStatusFragment;
import io.norvito.aadhaar.ui.fragments.LocateCenterFragment;
import io.norvito.aadhaar.ui.fragments.UpdateAadharGroupFragment;
import io.norvito.aadhaar.utils.DB;
import io.norvito.aadhaar.utils.Helpers;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private final static String TAG = MainActivity.class.getSimpleName();
    private DrawerLayout mDrawerLayout;
    private FragmentManager mFragmentManager;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Fragment most recently created by createMainActivity or replaceFragmentHelper. Activity
     * results are forwarded to it.
     */
    private BaseFragment mFragment;
    private NavigationView mNavigationView;
    private Menu mMenuNav;
    private View mHeaderView;
    private Handler mHandler;
    /**
     * Position waiting to be shown when the drawer closes, or -1 when nothing is pending.
     * replaceFragmentHelper resets it to -1.
     */
    private int mCurrentPosition = -1;
    private ShareActionProvider mShareActionProvider;
    /**
     * Titles indexed by position: 0 download, 1 status, 2 linking status, 3 update, 4 find, 5
     * locate center, 6 link, 7 landing (which uses the drawer_closed string), 8 FAQs. The same
     * strings also serve as fragment tags and back-stack names, so this order must match the cases
     * in replaceFragmentHelper.
     */
    private static int[] sTitles = new int[]{
            R.string.download_aadhar_string,
            R.string.aadhar_status_string,
            R.string.aadhar_linking_status_string,
            R.string.update_aadhar_string,
            R.string.find_aadhar_string,
            R.string.locate_enroll_center_string,
            R.string.link_aadhar_string,
            R.string.drawer_closed,
            R.string.faqs_string
    };
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the result on to the fragment held in mFragment, which is the screen most
        // recently shown.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createMainActivity();
        // Both topic subscriptions run each time the activity is created.
        FirebaseMessaging.getInstance().subscribeToTopic("aadhaar_news");
        FirebaseMessaging.getInstance().subscribeToTopic("aadhaar_download_not_attempted");
        mHandler = new Handler(Looper.getMainLooper());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.logEvent("app_opened", new Bundle());
        Log.d("FirebaseEvents", "app_opened");
    }

    private void createMainActivity() {
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            getSupportActionBar().setTitle(R.string.drawer_closed);
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.main_navigation_drawer);
        mNavigationView.setNavigationItemSelectedListener(this);
        mHeaderView = mNavigationView.getHeaderView(0);
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header queues the landing screen (position 7), which is shown once
                // the drawer has finished closing.
                mCurrentPosition = 7;
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });
        mMenuNav = mNavigationView.getMenu();
        mDrawerToggle = new DrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_closed);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // The first landing screen gets the same delegate as the one built in case 7 of
        // replaceFragmentHelper, so its tabs also route through replaceFragmentHelper.
        mFragment = new LandingFragment();
        ((LandingFragment) mFragment).setDelegate(new LandingFragment.DrawerDelegate() {
            @Override
            public void toggleDrawerVisibility(boolean open) {
                if (open) {
                    mDrawerLayout.openDrawer(Gravity.START);
                } else {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
            }

            @Override
            public void openTab(int tabIndex) {
                // A tab opened from the landing screen swaps at once, because no drawer has to
                // close first.
                mCurrentPosition = tabIndex;
                replaceFragmentHelper(tabIndex);
            }
        });
        mFragmentManager = getSupportFragmentManager();
        // The initial landing screen is committed without addToBackStack, so no back-stack entry
        // lies beneath it. commitAllowingStateLoss lets the commit go through even after state has
        // been saved.
        mFragmentManager.beginTransaction().replace(R.id.main_content, mFragment,
                getResources().getString(sTitles[7])).commitAllowingStateLoss();
    }

    private void launchMarket() {
        // Stripping ".debug" makes a debug build with that package suffix open the listing of the
        // release package.
        String pkgName = getPackageName().replace(".debug", "");
        Uri uri = Uri.parse("market://details?id=" + pkgName);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=io.norvito.aadhaar")));
        }
        Answers.getInstance().logCustom(new CustomEvent("Rate Us"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter defaults to -1, and in Java -1 % 5 is -1, so no dialog appears until a value
        // divisible by 5 is stored (for example 0, 5 or 10). This method only reads the value.
        final int currentCounter = DB.get(this).getInt("show_dialog",
                -1);
        if (currentCounter % 5 == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Rate us!")
                    .setMessage("Would you like to rate us?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            launchMarket();
                            // Yes and No both store -1, which keeps the prompt hidden while the
                            // value stays -1.
                            DB.get(MainActivity.this).edit().putInt("show_dialog", -1).apply();
                        }
                    })
                    .setNeutralButton("Not now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Not now stores the counter minus one, so 5 becomes 4 and the prompt
                            // is skipped until the stored value is a multiple of 5 again.
                            DB.get(MainActivity.this).edit().putInt("show_dialog", currentCounter - 1).apply();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DB.get(MainActivity.this).edit().putInt("show_dialog", -1).apply();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops any pending posts so that none run against the destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The share action is given a plain-text intent that carries the store link. It is set
        // once, when the menu is built.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=io.norvito.aadhaar");
        sendIntent.setType("text/plain");
        mShareActionProvider.setShareIntent(sendIntent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {

            case R.id.action_contacts:
                Intent i = new Intent(this, OptionsActionActivity.class);
                // OptionsActionActivity reads this extra and accepts only action_contacts; any
                // other value makes it finish.
                i.putExtra("com.aadhaar.android.action_type", id);
                startActivity(i);
                break;
            case R.id.menu_item_feedback:
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Aadhaar Portal app feedback");
                // The mail body carries the app version, the device model and the Android release.
                String systemInfo = "System Information:" +
                        "\n\tApp Version: " + Helpers.getVersionName() +
                        "\n\tPhone Model: " + android.os.Build.MODEL +
                        "\n\tAndroid Version: " + android.os.Build.VERSION.RELEASE;
                email.putExtra(Intent.EXTRA_TEXT, systemInfo);
                email.setType("message/rfc822");
                startActivity(Intent.createChooser(email, "Send Email..."));
                Answers.getInstance().logCustom(new CustomEvent("Feedback"));
                break;
            case R.id.menu_item_share:
                // There is no break here: after logging, control falls into default, so the
                // superclass decides the return value.
                Answers.getInstance().logCustom(new CustomEvent("Share_App"));
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Hides the keyboard when the drawer opens, and performs the pending fragment swap when it
     * closes.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {
        DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                       int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes,
                    closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            Helpers.hideKeyboard(mNavigationView);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            // A swap happens only when a position has been recorded. replaceFragmentHelper then
            // clears it, so later closes do nothing.
            if (mCurrentPosition != -1) replaceFragmentHelper(mCurrentPosition);
        }
    }

    /**
     * Maps drawer item ids to positions in sTitles. The ids are not in position order:
     * navigation_item_8 gives 2, navigation_item_3 gives 3 and navigation_item_10 gives 6. An
     * unknown id gives -1, which onDrawerClosed ignores.
     */
    private int getItemPosition(MenuItem item) {
        int pos;
        switch (item.getItemId()) {
            case R.id.navigation_item_1:
                pos = 0;
                break;
            case R.id.navigation_item_2:
                pos = 1;
                break;
            case R.id.navigation_item_3:
                pos = 3;
                break;
            case R.id.navigation_item_5:
                pos = 4;
                break;
            case R.id.navigation_item_6:
                pos = 5;
                break;
            case R.id.navigation_item_8:
                pos = 2;
                break;

            case R.id.navigation_item_9:
                pos = 8;
                break;

            case R.id.navigation_item_10:
                pos = 6;
                break;


            default:
                pos = -1;
        }

        return pos;
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the fragment found afterwards is the one left after the back step.
        // If that fragment is the landing screen, every drawer item is unchecked.
        super.onBackPressed();
        if (mFragmentManager != null) {
            Fragment currentFrag = mFragmentManager.findFragmentById(R.id.main_content);
            if (currentFrag instanceof LandingFragment) {
                for (int i = 0; i < mMenuNav.size(); i++) {
                    mMenuNav.getItem(i).setChecked(false);
                }
            }
        }
        if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
        // The title is reset to the landing title whatever screen remains.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.drawer_closed);
    }

    private void replaceFragmentHelper(int position) {
        // The pending position is cleared first so the drawer's next close does not repeat this
        // swap.
        mCurrentPosition = -1;
        switch (position) {
            case 0:
                mFragment = new DownloadAadharFragment();
                ((DownloadAadharFragment) mFragment).setOnDoneListener(new DownloadAadharFragment.OnDoneListener() {
                    @Override
                    public void onDone() {
                        mCurrentPosition = 7;
                        replaceFragmentHelper(7);
                    }

                    @Override
                    public void onRequestFindAadhaar() {
                        mCurrentPosition = 4;
                        replaceFragmentHelper(4);
                        mMenuNav.findItem(R.id.navigation_item_5).setChecked(true);
                    }
                });
                mMenuNav.findItem(R.id.navigation_item_1).setChecked(true);
                break;
            case 1:
                mFragment = new AadharStatusFragment();
                mMenuNav.findItem(R.id.navigation_item_2).setChecked(true);
                break;
            case 2:
                mFragment = new LinkingStatusFragment();
                mMenuNav.findItem(R.id.navigation_item_8).setChecked(true);
                break;
            case 3:
                mFragment = new UpdateAadharGroupFragment();
                mMenuNav.findItem(R.id.navigation_item_3).setChecked(true);
                break;
            case 4:
                mFragment = new FindAadharFragment();
                mMenuNav.findItem(R.id.navigation_item_5).setChecked(true);
                break;
            case 5:
                mFragment = new LocateCenterFragment();
                mMenuNav.findItem(R.id.navigation_item_6).setChecked(true);
                break;
            case 6:
                mFragment = new LinkAadhaarFragment();
                mMenuNav.findItem(R.id.navigation_item_10).setChecked(true);
                break;
            case 7:
                mFragment = new LandingFragment();
                ((LandingFragment) mFragment).setDelegate(new LandingFragment.DrawerDelegate() {
                    @Override
                    public void toggleDrawerVisibility(boolean open) {
                        if (open) {
                            mDrawerLayout.openDrawer(Gravity.START);
                        } else {
                            mDrawerLayout.closeDrawer(Gravity.START);
                        }
                    }

                    @Override
                    public void openTab(int tabIndex) {
                        mCurrentPosition = tabIndex;
                        replaceFragmentHelper(tabIndex);
                    }
                });
                // The landing screen has no drawer item of its own, so every item is unchecked.
                for (int i = 0; i < mMenuNav.size(); i++) {
                    mMenuNav.getItem(i).setChecked(false);
                }
                break;
            case 8:
                mFragment = new FaqsFragment();
                mMenuNav.findItem(R.id.navigation_item_9).setChecked(true);
                break;
            default:
                // Any other position, including -1, changes nothing and logs no event.
                return;
        }
        // Logs an Answers event named after the screen's title.
        Answers.getInstance().logCustom(new CustomEvent(getResources().getString(sTitles[position])));
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment currentFrag = mFragmentManager.findFragmentById(R.id.main_content);
        // When a feature fragment is showing, its back-stack entry is popped before the new one is
        // added. Feature screens therefore replace each other, and back returns to the landing
        // screen rather than to the previous feature.
        if (!(currentFrag instanceof LandingFragment)) {
            mFragmentManager.popBackStack();
        }
        // The title string serves as both the fragment tag and the back-stack name.
        ft.replace(R.id.main_content, mFragment, getResources().getString(sTitles[position]));
        ft.addToBackStack(getResources().getString(sTitles[position]));
        ft.commitAllowingStateLoss();
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(sTitles[position]);


    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // This only records the position; the swap waits for DrawerToggle.onDrawerClosed.
        mDrawerLayout.closeDrawer(mNavigationView);
        item.setChecked(true);
        mCurrentPosition = getItemPosition(item);

        return true;
    }
}
