// Stand-in for Realm Java's OrderedCollectionChangeSet (see RealmStore): the listeners here read the
// results themselves, so it carries nothing.
package io.realm;

public interface OrderedCollectionChangeSet {
}
