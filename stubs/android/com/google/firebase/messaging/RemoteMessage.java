// Stand-in for firebase-messaging's RemoteMessage: Firebase is not served by Maven Central and
// needs Google Play services on a device. Only what the app calls is here, plus public
// constructors so a test can build a message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An FCM message: a data map and an optional notification payload.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * A null data map gives an empty one; notification may be null.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data != null ? Collections.unmodifiableMap(new HashMap<>(data)) : Collections.<String, String>emptyMap();
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification payload; title and body may each be null.
     */
    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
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
