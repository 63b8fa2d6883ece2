// Stand-in for the Firebase Messaging SDK, which is not available here: it logs the topics it is
// given.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final String TAG = FirebaseMessaging.class.getSimpleName();

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.d(TAG, "subscribeToTopic: " + topic);
    }
}
