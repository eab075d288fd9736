// Stand-in for Realm Java's RealmConfiguration (see RealmStore).
package io.realm;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;

    RealmConfiguration(Builder b) {
        name = b.name;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    public static class Builder {
        String name = "default.realm";
        long schemaVersion;
        RealmMigration migration;

        public Builder name(String n) {
            // Accepts a null or empty name; Realm throws IllegalArgumentException.
            name = n;
            return this;
        }

        public Builder schemaVersion(long v) {
            // Accepts negative versions; Realm throws.
            schemaVersion = v;
            return this;
        }

        public Builder migration(RealmMigration m) {
            migration = m;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
