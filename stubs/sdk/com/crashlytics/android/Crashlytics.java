// Stand-in for the Crashlytics SDK, which is not available here: it logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = Crashlytics.class.getSimpleName();

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, TAG, tag + ": " + msg);
    }
}
