// Stand-in for Realm Java's DynamicRealm (see RealmStore): the stored rows, by class name.
package io.realm;

public class DynamicRealm {
    final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    @Override
    public String toString() {
        return store.file.getPath();
    }
}
