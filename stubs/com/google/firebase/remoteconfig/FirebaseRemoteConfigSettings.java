// Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long fetchTimeoutSeconds;
    final long minimumFetchIntervalSeconds;

    FirebaseRemoteConfigSettings(Builder b) {
        fetchTimeoutSeconds = b.timeout;
        minimumFetchIntervalSeconds = b.interval;
    }

    public static class Builder {
        long timeout = 60;
        long interval = 43200;

        /**
         * No range check here; Firebase's builder throws IllegalArgumentException for a negative
         * value.
         */
        public Builder setFetchTimeoutInSeconds(long s) {
            timeout = s;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long s) {
            interval = s;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
