/*
 * Stand-in for Firebase's RemoteMessage (see ../iid/FirebaseInstanceId.java): a message read from
 * the bundle it arrives in. "from" and "google.message_id" name the sender and the message,
 * "gcm.notification.*" keys make its notification, every other key is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_MESSAGE_ID = "google.message_id";
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString(KEY_FROM);
    }

    public String getMessageId() {
        return mBundle.getString(KEY_MESSAGE_ID);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.equals(KEY_FROM) && !key.startsWith("google.")
                    && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(mBundle);
            }
        }
        return null;
    }

    public static class Notification {
        private final Bundle mBundle;

        Notification(Bundle bundle) {
            mBundle = bundle;
        }

        public String getBody() {
            return mBundle.getString(NOTIFICATION_PREFIX + "body");
        }
    }
}
