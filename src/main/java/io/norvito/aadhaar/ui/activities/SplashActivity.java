/*
 * Shows the splash layout for one second, then opens MainActivity with no transition and finishes
 * itself so back does not return to the splash. The delay is a Handler post on the main looper.
 * The posted SplashRunnable holds the activity only through a WeakReference, so if the activity
 * has been collected the post does nothing.
 */
package io.norvito.aadhaar.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import io.norvito.aadhaar.R;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new SplashRunnable(this), 1000);
    }

    private static class SplashRunnable implements Runnable {
        private WeakReference<SplashActivity> mWeakRef;

        SplashRunnable(SplashActivity _activity) {
            mWeakRef = new WeakReference<>(_activity);
        }

        @Override
        public void run() {
            if (mWeakRef.get() != null) {
                SplashActivity act = mWeakRef.get();
                Intent intent = new Intent(act, MainActivity.class);
                act.startActivity(intent);
                // Passing zero for both animation resources turns off the enter and exit
                // animations.
                act.overridePendingTransition(0, 0);
                act.finish();
            }
        }
    }
}
