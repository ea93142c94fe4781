// Stand-in for Firebase Cloud Messaging's RemoteMessage: the string extras of a Bundle are the data; "gcm.notification.title"/"gcm.notification.body" make the notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final String KEY_TITLE = "gcm.notification.title";
    public static final String KEY_BODY = "gcm.notification.body";
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // In this stub, only the title and body keys are left out of the data, unlike
            // Firebase, which also drops other reserved "gcm." and "google." keys.
            if (value instanceof String && !key.equals(KEY_TITLE) && !key.equals(KEY_BODY)) data.put(key, (String) value);
        }
        notification = bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY)
                ? new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY)) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
