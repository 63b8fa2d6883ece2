/*
 * Runs the landing screen. Six feature buttons and a drawer button pass their clicks to a
 * DrawerDelegate, which the host supplies through setDelegate; while no delegate is set, those
 * clicks do nothing. onCreateView wires the buttons, runs showFile once and registers a local
 * receiver for "aadhaar-downloaded". That receiver reruns showFile, so the file buttons appear
 * without rebuilding the view, and onDestroy removes it. The three file buttons log an analytics
 * event on each click and show a snackbar when the Helpers call returns false.
 */
package io.norvito.aadhaar.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.ui.activities.BaseActivity;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;
import io.norvito.aadhaar.utils.Helpers;

import java.io.File;

public class LandingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Implemented by the host. openTab receives the index that onClick picks, and the open_drawer
     * button calls toggleDrawerVisibility with true.
     */
    public interface DrawerDelegate {
        void toggleDrawerVisibility(boolean open);

        void openTab(int id);
    }

    /**
     * Buttons whose clicks go to onClick. onCreateView calls findViewById on each one and sets a
     * listener, so every id here must exist in fragment_landing or that call throws
     * NullPointerException.
     */
    private int[] ids = {R.id.download_aadhaar_tab, R.id.update_aadhaar_button,
            R.id.aadhaar_status_button, R.id.locate_enrol_center_button,
            R.id.aadhaar_linking_status_button, R.id.link_aadhaar_button};
    /**
     * Set by showFile from Helpers, and null when no downloaded file was found. The click handlers
     * read this field when clicked, so they use the value from the latest showFile run.
     */
    private File mFile;
    private View mParentView;
    private DrawerDelegate mDelegate;
    private FirebaseAnalytics mFirebaseAnalytics;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showFile();
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (mDelegate != null) {
            // Each id maps to a fixed tab index, e.g. link_aadhaar_button calls openTab(6). Ids
            // not listed here do nothing.
            switch (view.getId()) {
                case R.id.download_aadhaar_tab:
                    mDelegate.openTab(0);
                    break;
                case R.id.locate_enrol_center_button:
                    mDelegate.openTab(5);
                    break;
                case R.id.aadhaar_status_button:
                    mDelegate.openTab(1);
                    break;
                case R.id.update_aadhaar_button:
                    mDelegate.openTab(3);
                    break;
                case R.id.link_aadhaar_button:
                    mDelegate.openTab(6);
                    break;
                case R.id.aadhaar_linking_status_button:
                    mDelegate.openTab(2);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((BaseActivity) getActivity()).getSupportActionBar() != null) {
        }
    }

    public void setDelegate(DrawerDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because showFile and the snackbars look up views in it after this method
        // returns.
        mParentView = inflater.inflate(R.layout.fragment_landing, container, false);
        Button showOptions = (Button) mParentView.findViewById(R.id.open_drawer);
        showOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDelegate != null) {
                    mDelegate.toggleDrawerVisibility(true);
                }
            }
        });
        // showFile runs before mFirebaseAnalytics is assigned below. Its listeners read that field
        // only when clicked, and by then this method has finished.
        showFile();
        for (int id : ids) {
            mParentView.findViewById(id).setOnClickListener(this);
        }
        // Paired with the unregister call in onDestroy. mParentView is already set here, which
        // showFile needs when the receiver fires.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("aadhaar-downloaded"));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        return mParentView;
    }

    private void showFile() {
        Button showAadhaar = (Button) mParentView.findViewById(R.id.show_aadhaar);
        Button sendAadhaar = (Button) mParentView.findViewById(R.id.send_aadhaar);
        Button shareApp = (Button) mParentView.findViewById(R.id.share_app);
        mFile = Helpers.checkAndShowIfAlreadyDownloaded(getActivity());
        // Buttons change only when a file exists: the three file buttons become visible and the
        // two linking buttons are hidden. With no file, visibility is left as it was, so a later
        // null result does not hide buttons that are already shown.
        if (mFile != null) {
            showAadhaar.setVisibility(View.VISIBLE);
            sendAadhaar.setVisibility(View.VISIBLE);
            shareApp.setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.aadhaar_linking_status_button).setVisibility(View.GONE);
            mParentView.findViewById(R.id.link_aadhaar_button).setVisibility(View.GONE);
        }
        // Listeners are set on every call, and each replaces the one set by the previous run.
        showAadhaar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("show_aadhaar", new Bundle());
                if(!Helpers.openPdf(mFile, getActivity())) {
                    AadhaarSnackbar.make(mParentView, "No compatible application found to open Aadhaar", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        sendAadhaar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("send_aadhaar", new Bundle());
                if(!Helpers.sendPdf(mFile, getActivity())) {
                    AadhaarSnackbar.make(mParentView, "No compatible application found to open Aadhaar", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("share_app", new Bundle());
                if(!Helpers.shareApp(getActivity())) {
                    AadhaarSnackbar.make(mParentView, "No compatible application found to share the app", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

}
