// Stand-in for Firebase Remote Config's value (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() { return source; }

    public String asString() { return value; }

    public long asLong() {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // Firebase throws IllegalArgumentException here unless the value's source is static.
            return 0L;
        }
    }
}
