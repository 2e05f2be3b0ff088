/*
 * Stand-in for Firebase Cloud Messaging (hosted push service), written for this project from its call
 * sites: one received message.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Made with Builder, e.g.
 * <pre>
 * new RemoteMessage.Builder(token).addData("uid", uid).addData("event_type", "1")
 *         .setMessageId("m1").setSentTime(System.currentTimeMillis()).build();
 * </pre>
 * Every getter returns what the builder was given; what was not given is null, or 0 for ttl and
 * sent time, and getNotification is null unless setNotification was called.
 */
public class RemoteMessage {
    private final String from;
    private final String to;
    private final Map<String, String> data;
    private final String collapseKey;
    private final String messageId;
    private final String messageType;
    private final long sentTime;
    private final int ttl;
    private final Notification notification;

    private RemoteMessage(Builder builder) {
        from = builder.from;
        to = builder.to;
        data = Collections.unmodifiableMap(new LinkedHashMap<>(builder.data));
        collapseKey = builder.collapseKey;
        messageId = builder.messageId;
        messageType = builder.messageType;
        sentTime = builder.sentTime;
        ttl = builder.ttl;
        notification = builder.notification;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** The data payload, in the order the keys were added; not modifiable. */
    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    /** Milliseconds since the epoch. */
    public long getSentTime() {
        return sentTime;
    }

    /** Seconds. */
    public int getTtl() {
        return ttl;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String title;
        private final String body;
        private final String tag;

        private Notification(String title, String body, String tag) {
            this.title = title;
            this.body = body;
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * As in the SDK, the builder starts from the recipient (to) and takes the data map, message id,
     * type, collapse key and ttl; setFrom, setSentTime and setNotification are the stand-in's own,
     * for what FCM would fill in on delivery.
     */
    public static class Builder {
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();
        private String from;
        private String collapseKey;
        private String messageId;
        private String messageType;
        private long sentTime;
        private int ttl;
        private Notification notification;

        public Builder(String to) {
            this.to = to;
        }

        /** Replaces the data payload with a copy of the map. */
        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            this.collapseKey = collapseKey;
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setMessageType(String messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder setSentTime(long sentTime) {
            this.sentTime = sentTime;
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder setNotification(String title, String body, String tag) {
            this.notification = new Notification(title, body, tag);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
