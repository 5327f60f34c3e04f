// Stand-in for Firebase Realtime Database: placeholders resolved when a write is applied.
package com.google.firebase.database;

import java.util.Map;

public class ServerValue {
    /** Replaced by System.currentTimeMillis() wherever it is written. */
    public static final Map<String, String> TIMESTAMP = Map.of(".sv", "timestamp");

    /** Adds delta to the number stored at the written place (0 when there is none). */
    public static Object increment(long delta) {
        return Map.of(".sv", Map.of("increment", delta));
    }

    public static Object increment(double delta) {
        return Map.of(".sv", Map.of("increment", delta));
    }
}
