// Stand-in for Firebase Messaging's RemoteMessage (see FirebaseMessaging): built from its data; the
// data keys "title" and "body" make its notification part.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final long sentTime;

    RemoteMessage(String from, Map<String, String> data, long sentTime) {
        this.from = from;
        this.data = data;
        this.sentTime = sentTime;
    }

    public String getFrom() { return from; }

    public Map<String, String> getData() { return data; }

    public long getSentTime() { return sentTime; }

    public Notification getNotification() {
        return data.containsKey("body") ? new Notification(data.get("title"), data.get("body")) : null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String from) {
            // Kept as the sender for getFrom; in Firebase the builder's argument is the recipient.
            this.from = from;
        }

        public Builder setData(Map<String, String> d) {
            data.clear();
            data.putAll(d);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, new HashMap<>(data), System.currentTimeMillis());
        }
    }
}
