// Stand-in for Realm Java's RealmError (see io.realm.RealmStore).
package io.realm.exceptions;

public class RealmError extends Error {
    public RealmError(String message) {
        super(message);
    }
}
