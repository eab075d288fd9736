// Stand-in for Realm Java's RealmObject (see RealmStore): a stored object knows its realm.
package io.realm;

public abstract class RealmObject {
    transient RealmStore store;

    public void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("This object is not managed by a Realm.");
        // No write transaction is required here, unlike Realm.
        store.remove(this);
    }
}
