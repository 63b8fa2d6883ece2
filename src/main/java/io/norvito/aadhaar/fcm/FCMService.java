/*
 * Receives Firebase Cloud Messaging messages, turns each one into a PushObject, and then posts a
 * system notification, cancels one, or only logs. Messages that carry a notification block are
 * always shown, while data-only messages are routed by the parsed payload type. Each posted
 * notification is keyed by the push's tag and id. The same id is the request code of its click and
 * delete PendingIntents, so a later CANCEL push with a matching tag and id removes it.
 */
package io.norvito.aadhaar.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.norvito.aadhaar.debug.AadhaarLog;

public class FCMService extends FirebaseMessagingService {
	private static final String TAG = FCMService.class.getSimpleName();

	public FCMService() {

	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		// The notification block wins: when it is present, any data payload on the same message is
		// ignored.
		if(message.getNotification() != null) {
			PushObject push = new PushObject(message.getNotification());
			sendNotification(push);
		} else if (message.getData() != null) {
			PushObject push = new PushObject(message.getData());
			switch (push.getType()) {
				case NOTIFICATION:
					sendNotification(push);
					break;
				case RT_UPDATE:
					AadhaarLog.d(TAG, "use this to issue events inside the app");
					break;
				case CANCEL:
					cancelNotification(push);
					break;
			}
		}
	}

	private void cancelNotification(PushObject push) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(push.getTag(), push.getId());
	}

	private void sendNotification(PushObject push) {
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this)
				.setContentIntent(getClickIntent(push))
				.setSmallIcon(push.getSmallIcon())
				.setTicker(push.getTicker())
				.setContentTitle(push.getTitle())
				.setContentText(push.getBody())
				.setColor(push.getColor())
				.setDeleteIntent(getDeleteIntent(push))
				.setAutoCancel(push.isCancelable());
		NotificationCompat.Style style = null;
		// DEFAULT matches no case, so style stays null and the builder keeps its standard layout.
		switch (push.getStyle()) {
			case BIG_TEXT:
				style = new NotificationCompat.BigTextStyle()
						.bigText(push.getBigBody())
						.setBigContentTitle(push.getBigContentTitle())
						.setSummaryText(push.getSummaryText());
				break;
			case BIG_PICTURE:
				style = new NotificationCompat.BigPictureStyle()
						.bigLargeIcon(push.getBigLargeIcon())
						.bigPicture(push.getBigPicture())
						.setBigContentTitle(push.getBigContentTitle())
						.setSummaryText(push.getSummaryText());
				break;
			case INBOX:
				style = new NotificationCompat.InboxStyle()
						.setSummaryText(push.getSummaryText())
						.setBigContentTitle(push.getBigContentTitle());
				break;
		}
		if (style != null) {
			notifBuilder.setStyle(style);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notifBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		}
		if (push.getContentInfo() != null) {
			notifBuilder.setContentInfo(push.getContentInfo());
		}
		if (push.getSubText() != null) {
			notifBuilder.setSubText(push.getSubText());
		}
		if (push.getCategory() != null) {
			notifBuilder.setCategory(push.getCategory());
		}
		if (push.getLargeIcon() != null) {
			notifBuilder.setLargeIcon(push.getLargeIcon());
		}
		if (push.shouldSound()) {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notifBuilder.setSound(soundUri);
		}
		// Data payloads arrive with priority already clamped to PRIORITY_MIN..PRIORITY_MAX; the
		// notification-block path leaves it at 0.
		notifBuilder.setPriority(push.getPriority());

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		AadhaarLog.d(TAG, "Issuing notif: %s", push.toString());
		// Notifying with an existing tag and id pair replaces that notification instead of adding
		// one, so pushes that fall back to id 0 overwrite each other when their tags match.
		notificationManager.notify(push.getTag(), push.getId(), notifBuilder.build());
	}

	public PendingIntent getClickIntent(PushObject push) {
		Intent i = new Intent(this, push.getActivityClass());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (push.getArgs() != null) {
			i.putExtra("args", push.getArgs());
		}
		// The push id as request code keeps intents for different ids apart. FLAG_UPDATE_CURRENT
		// lets a newer push with the same id replace the extras of the existing intent.
		return PendingIntent.getActivity(this, push.getId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getDeleteIntent(PushObject push) {
		Intent i = new Intent(this, NotificationBroadcastReceiver.class);
		i.putExtra("notif_id", push.getId());
		// FLAG_CANCEL_CURRENT drops any earlier delete intent for this id before making a new one;
		// the receiver reads the id from notif_id.
		return PendingIntent.getBroadcast(this, push.getId(), i, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
