package io.norvito.aadhaar.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Told when the user dismisses a push notification (FCMService's delete intent).
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Notification dismissed: " + intent.getIntExtra("notif_id", -1));
    }
}
