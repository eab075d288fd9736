// Stand-in for Realm Java's Sort (see RealmStore).
package io.realm;

public enum Sort { ASCENDING, DESCENDING }
