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
 * new RemoteMessage.Builder(token).addData("uid", uid).addData("event_type", "1").build();
 * </pre>
 * Only the recipient and the data payload are carried; what FCM fills in on delivery (sender, ids,
 * times, notification) is null, or 0 for ttl and sent time.
 */
public class RemoteMessage {
    private final String to;
    private final Map<String, String> data;

    private RemoteMessage(Builder builder) {
        to = builder.to;
        data = Collections.unmodifiableMap(new LinkedHashMap<>(builder.data));
    }

    public String getFrom() {
        return null;
    }

    public String getTo() {
        return to;
    }

    /** The data payload, in the order the keys were added; not modifiable. */
    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return null;
    }

    public String getMessageId() {
        return null;
    }

    public String getMessageType() {
        return null;
    }

    public long getSentTime() {
        return 0;
    }

    public int getTtl() {
        return 0;
    }

    public Notification getNotification() {
        return null;
    }

    /** The notification part of a message; no message here has one. */
    public static class Notification {
        public String getTitle() {
            return null;
        }

        public String getBody() {
            return null;
        }

        public String getTag() {
            return null;
        }
    }

    /** As in the SDK, the builder starts from the recipient (to) and takes the data. */
    public static class Builder {
        /**
         * The SDK's builder also has setters for message id, ttl, collapse key and message type;
         * this one has none, so those getters always give null or 0.
         */
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
