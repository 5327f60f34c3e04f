// Stand-in for Firebase Cloud Messaging's RemoteMessage: a sender and a data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data == null ? Collections.emptyMap() : data));
    }

    public String getFrom() { return from; }
    public Map<String, String> getData() { return data; }

    /** Builds a message as it arrives: with no server in between, getFrom() is the address it was sent to (e.g. "/topics/x"). */
    public static class Builder {
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) { this.to = to; }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() { return new RemoteMessage(to, data); }
    }
}
