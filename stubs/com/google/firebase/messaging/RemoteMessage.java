// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not served here): a
// message read from a Bundle. "from" is the sender, "gcm.notification.body" (when present) the
// notification body, and every other string entry the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(KEY_FROM);
        notification = bundle.containsKey(KEY_BODY) ? new Notification(bundle.getString(KEY_BODY)) : null;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only from and the body key are left out of data here; the library also leaves out
            // its other gcm. and google. keys.
            if (!KEY_FROM.equals(key) && !KEY_BODY.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /** Null when the message has no notification part. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
