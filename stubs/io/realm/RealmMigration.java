// Stand-in for Realm Java's RealmMigration (see RealmStore).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
