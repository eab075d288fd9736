// Stand-in for the proxy interface Realm's annotation processor generates for
// app.readitem.RealmObjectBase (see RealmStore): that model has no fields, so nothing to get.
package io.realm;

public interface app_readitem_RealmObjectBaseRealmProxyInterface {
}
