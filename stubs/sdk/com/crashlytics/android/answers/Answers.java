// Stand-in for the Answers SDK, which is not available here: it logs the events it is given.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = Answers.class.getSimpleName();

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "logCustom: " + event);
    }
}
