/*
 * Parses a push into the values a notification needs, with a fallback for each missing or
 * malformed value. One constructor reads a Firebase notification block and fills only the title,
 * body, tag, sound and target. The other reads a data map keyed by single letters, parsing
 * integers, booleans, enum ordinals, bitmaps from URLs and a target activity class. FCMService
 * then reads the result through getters to build the notification.
 */
package io.norvito.aadhaar.fcm;

import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.debug.AadhaarLog;
import io.norvito.aadhaar.ui.activities.BaseActivity;
import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.utils.Helpers;

import java.util.Map;

public class PushObject {
	private static final String TAG = PushObject.class.getSimpleName();
	/**
	 * With one entry, only an s value of 0 selects from this table; every other value falls back
	 * to the logo.
	 */
	private static final int[] smallIcons = new int[]{
			R.drawable.aadhaar_logo
	};

	private PayloadType mType;
	private String mTitle;
	private String mBody;
	private int mId;
	private int mSmallIcon = R.drawable.aadhaar_logo;
	private int mColor;
	private String mTicker;
	private String mTag;
	private CharSequence mBigBody;
	private CharSequence mBigContentTitle;
	private CharSequence mSummaryText;
	private Bitmap mBigLargeIcon;
	private Bitmap mBigPicture;
	private Bitmap mLargeIcon;
	private Class mActivityClass;
	private boolean mShouldSound;
	private int mPriority;
	private boolean mCancelable;
	private String mAdditionalKeys;
	private StyleType mStyle;
	private String mCategory;
	private CharSequence mContentInfo;
	private CharSequence mSubText;


	/**
	 * mType stays null here; FCMService calls getType only on objects built from data payloads.
	 */
	public PushObject(RemoteMessage.Notification notification) {
		mPriority = 0;
		mId = 0;
		mColor = 0;
		mStyle = StyleType.DEFAULT;
		mTitle = notification.getTitle();
		mBody = notification.getBody();
		mTag = notification.getTag();
		mSmallIcon = R.drawable.aadhaar_logo;
		mShouldSound = notification.getSound() != null;
		mActivityClass = MainActivity.class;
	}

	public PushObject(Map<String, String> payload) {
		mPriority = 0;
		mId = 0;
		mColor = 0;
		mStyle = StyleType.DEFAULT;
		try {
			// y is an ordinal into PayloadType, e.g. "2" gives CANCEL. parseInt(null) throws
			// NumberFormatException, so a missing, non-numeric or out-of-range value becomes
			// NOTIFICATION.
			mType = PayloadType.values()[Integer.parseInt(payload.get("y"))];
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			mType = PayloadType.NOTIFICATION;
		}
		mTitle = (payload.get("t") != null) ? payload.get("t") : "Zay says Hi!";
		mBody = (payload.get("b") != null) ? payload.get("b") : "Buy your grocery and improve your credit score";
		mTicker = (payload.get("k") != null) ? payload.get("k") : mTitle;
		try {
			mSmallIcon = smallIcons[Integer.parseInt(payload.get("s"))];
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			mSmallIcon = R.drawable.aadhaar_logo;
		}
		// These fallbacks call getBody and getTitle, so they must stay after mTitle and mBody are
		// assigned.
		mBigBody = (payload.get("w") != null) ? payload.get("w") : getBody();
		mBigContentTitle = (payload.get("j") != null) ? payload.get("j") : getTitle();
		mSummaryText = (payload.get("u") != null) ? payload.get("u") : getBody();
		mBigLargeIcon = (payload.get("q") != null) ? Helpers.getBitmapFromURL(payload.get("q")) : null;
		mBigPicture = (payload.get("o") != null) ? Helpers.getBitmapFromURL(payload.get("o")) : null;
		mLargeIcon = (payload.get("l") != null) ? Helpers.getBitmapFromURL(payload.get("l")) : null;
		// parseBoolean is true only for "true" in any case, so a missing or other value means no
		// sound here and no auto-cancel below.
		mShouldSound = Boolean.parseBoolean(payload.get("n"));
		mPriority = figurePriority(payload.get("p"));
		mCancelable = Boolean.parseBoolean(payload.get("c"));
		// A missing z formats to "io.norvito.aadhaar.null", which is not found, so the target
		// falls back to MainActivity.
		mActivityClass = getClassFromName(payload.get("z"));
		mAdditionalKeys = payload.get("a");
		mCategory = payload.get("g");
		mContentInfo = payload.get("f");
		mSubText = payload.get("e");
		try {
			// r is read as a signed decimal int, so an ARGB colour is sent that way, e.g.
			// -16776961 for opaque blue.
			mColor = Integer.parseInt(payload.get("r"));
		} catch (NumberFormatException e) {
			mColor = 0;
		}
		try {
			mStyle = StyleType.values()[Integer.parseInt(payload.get("x"))];
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			mStyle = StyleType.DEFAULT;
		}
		try {
			// The id defaults to 0, so pushes without i share one notification slot per tag and
			// one PendingIntent request code.
			mId = Integer.parseInt(payload.get("i"));
		} catch (NumberFormatException e) {
			mId = 0;
		}
		mTag = payload.get("m");
	}

	public CharSequence getBigBody() {
		return mBigBody;
	}

	/**
	 * Clamps to the NotificationCompat range: "5" becomes PRIORITY_MAX (2), "-9" becomes
	 * PRIORITY_MIN (-2), and a missing value gives 0.
	 */
	private int figurePriority(String priority) {
		int pri;
		try {
			pri = Integer.parseInt(priority);
		} catch (NumberFormatException e) {
			pri = 0;
		}
		if (pri > NotificationCompat.PRIORITY_MAX) {
			pri = NotificationCompat.PRIORITY_MAX;
		} else if (pri < NotificationCompat.PRIORITY_MIN) {
			pri = NotificationCompat.PRIORITY_MIN;
		}
		return pri;

	}

	/**
	 * Resolves the name under io.norvito.aadhaar, e.g. "ui.activities.MainActivity". An unknown
	 * name falls back to MainActivity, but a found class that does not extend BaseActivity throws
	 * out of the constructor.
	 */
	private Class getClassFromName(String className) {
		Class cls;
		try {
			cls = Class.forName(String.format("io.norvito.aadhaar.%s", className));
		} catch (ClassNotFoundException e) {
			AadhaarLog.d(TAG, e);
			cls = MainActivity.class;
		}
		if (!BaseActivity.class.isAssignableFrom(cls)) {
			throw new IllegalArgumentException("Please provide a class name which has a corresponding activity extending BaseActivity");
		}
		return cls;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}

	public int getSmallIcon() {
		return mSmallIcon;
	}

	public Bitmap getLargeIcon() {
		return mLargeIcon;
	}

	public boolean shouldSound() {
		return mShouldSound;
	}

	public int getPriority() {
		return mPriority;
	}

	public Class getActivityClass() {
		return mActivityClass;
	}

	public boolean isCancelable() {
		return mCancelable;
	}

	public String getArgs() {
		return mAdditionalKeys;
	}

	public int getId() {
		return mId;
	}

	public String getTag() {
		return mTag;
	}

	public String getTicker() {
		return mTicker;
	}

	public String getCategory() {
		return mCategory;
	}

	public CharSequence getContentInfo() {
		return mContentInfo;
	}

	public CharSequence getSubText() {
		return mSubText;
	}

	public int getColor() {
		return mColor;
	}

	public StyleType getStyle() {
		return mStyle;
	}

	public PayloadType getType() {
		return mType;
	}

	public CharSequence getBigContentTitle() {
		return mBigContentTitle;
	}

	public CharSequence getSummaryText() {
		return mSummaryText;
	}

	public Bitmap getBigLargeIcon() {
		return mBigLargeIcon;
	}

	public Bitmap getBigPicture() {
		return mBigPicture;
	}

	@Override
	public String toString() {
		return "ID: " + mId + "\n" +
				"Tag: " + mTag + "\n" +
				"Title: " + mTitle + "\n" +
				"Body: " + mBody + "\n";
	}

	/**
	 * Ordinals are the values sent in x, so reordering the constants changes how payloads are
	 * read.
	 */
	public static enum StyleType {
		DEFAULT,
		BIG_TEXT,
		BIG_PICTURE,
		INBOX
	}

	/**
	 * Ordinals are the values sent in y; FCMService handles each constant.
	 */
	public static enum PayloadType {
		NOTIFICATION,
		RT_UPDATE,
		CANCEL
	}
}
