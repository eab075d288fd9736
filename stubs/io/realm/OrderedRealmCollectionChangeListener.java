// Stand-in for Realm Java's OrderedRealmCollectionChangeListener (see RealmStore).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T collection, OrderedCollectionChangeSet changes);
}
