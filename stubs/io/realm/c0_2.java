// Stand-in for the proxy interface Realm's annotation processor generates for
// app.readitem.LegacyReadItem (see RealmStore): its getters, lastClicked, url and lastStarred.
package io.realm;

import java.util.Date;

public interface c0_2 {
    Date a();

    String b();

    Date c();
}
