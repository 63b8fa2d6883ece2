// Stand-in for the Firebase Messaging push message, which is not available here: it holds the data
// and notification a run builds for FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * Unlike Firebase's RemoteMessage, which is built from a Bundle, this stub takes the data map
     * and notification directly and stores them unchecked.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = data;
        mNotification = notification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;
        private final String mTag;
        private final String mSound;

        public Notification(String title, String body, String tag, String sound) {
            mTitle = title;
            mBody = body;
            mTag = tag;
            mSound = sound;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }

        public String getTag() {
            return mTag;
        }

        public String getSound() {
            return mSound;
        }
    }
}
