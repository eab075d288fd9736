// Stand-in for Realm Java's generated-proxy interface (see io.realm.RealmStore): the stand-in keeps
// plain objects, so no model is ever a proxy.
package io.realm.internal;

public interface RealmObjectProxy {
    /**
     * Realm's own RealmObjectProxy also declares realmGet$proxyState(), which this stub leaves
     * out.
     */
    void realm$injectObjectContext();
}
