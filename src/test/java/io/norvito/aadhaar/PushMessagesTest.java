/*
 * Hands RemoteMessage objects straight to a created FCMService and checks what reaches the shadow
 * notification manager. data builds a data-only message from alternating keys and values, and
 * opened returns the activity class that a notification's content intent would start. The first
 * test covers a notification payload; the second sends data payloads in sequence that post, skip
 * and cancel notifications under the tag "news". Its later assertions count on the notifications
 * left by the earlier messages.
 */
package io.norvito.aadhaar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import io.norvito.aadhaar.fcm.FCMService;
import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.ui.activities.OptionsActionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessagesTest extends AppTestBase {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own service and
     * notification shadow.
     */
    private final FCMService mService = Robolectric.buildService(FCMService.class).create().get();
    private final ShadowNotificationManager mNotifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void notificationPayloadPostsANotificationThatOpensTheApp() throws Exception {
        mService.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("Hello", "New centres", null, null)));
        // A notification payload is posted with a null tag and id 0.
        Notification posted = mNotifications.getNotification(null, 0);
        assertEquals("Hello", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New centres", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opened(posted.contentIntent));
    }

    @Test
    public void dataPayloadsPostStyledNotificationsCancelThemAndUpdateSilently() throws Exception {
        mService.onMessageReceived(data("y", "0", "t", "Update", "b", "Body", "w", "Long body", "x", "1",
                "p", "7", "z", "ui.activities.OptionsActionActivity", "i", "4", "m", "news"));
        Notification big = mNotifications.getNotification("news", 4);
        assertEquals("Update", big.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", big.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Long body", big.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
        // "p" of "7" gives priority 2, and "-9" later gives -2, the two ends of Notification's
        // range from -2 to 2.
        assertEquals(2, big.priority);
        assertEquals(OptionsActionActivity.class.getName(), opened(big.contentIntent));
        // Dismissing it tells NotificationBroadcastReceiver.
        big.deleteIntent.send();
        // Idling delivers the delete broadcast, whose receiver logs the dismissed id.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Notification dismissed: 4".equals(l.msg)));

        mService.onMessageReceived(data("y", "0", "t", "Inbox", "x", "3", "p", "-9", "z", "NoSuchActivity",
                "i", "5", "m", "news"));
        Notification inbox = mNotifications.getNotification("news", 5);
        assertEquals(Notification.InboxStyle.class.getName(), inbox.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(-2, inbox.priority);
        // An activity name that cannot be found falls back to MainActivity.
        assertEquals(MainActivity.class.getName(), opened(inbox.contentIntent));

        mService.onMessageReceived(data("y", "1", "i", "6", "m", "news"));
        // With "y" of "1" nothing more is posted; the count stays at the two notifications from
        // before.
        assertEquals(2, mNotifications.size());

        mService.onMessageReceived(data("y", "2", "i", "4", "m", "news"));
        // With "y" of "2", only the notification with the given tag and id is cancelled; id 5
        // remains.
        assertNull(mNotifications.getNotification("news", 4));
        assertNotNull(mNotifications.getNotification("news", 5));
    }

    private static RemoteMessage data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments must come in key/value pairs; an odd count makes the last key's value index
        // run past the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data, null);
    }

    private static String opened(PendingIntent click) {
        Intent intent = shadowOf(click).getSavedIntent();
        // Also checks that the PendingIntent starts an activity rather than sending a broadcast or
        // starting a service.
        assertTrue(shadowOf(click).isActivityIntent());
        return intent.getComponent().getClassName();
    }
}
