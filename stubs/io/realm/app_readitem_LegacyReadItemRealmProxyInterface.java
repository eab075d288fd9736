// Stand-in for the proxy interface Realm's annotation processor generates for
// app.readitem.LegacyReadItem (see RealmStore): its field getters.
package io.realm;

import java.util.Date;

/**
 * Getters only; Realm's generated interface also declares a realmSet$ setter for each field.
 */
public interface app_readitem_LegacyReadItemRealmProxyInterface {
    Date realmGet$lastClicked();

    String realmGet$url();

    Date realmGet$lastStarred();
}
