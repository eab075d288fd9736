/*
 * Abstract Realm base whose constructor binds proxy instances to their Realm context; plain
 * instances skip that step.
 */
package app.readitem;

import io.realm.RealmObject;
import io.realm.app_readitem_RealmObjectBaseRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public abstract class RealmObjectBase
    extends RealmObject
    implements app_readitem_RealmObjectBaseRealmProxyInterface {
  public RealmObjectBase() {
    if (this instanceof RealmObjectProxy) ((RealmObjectProxy) this)
        .realm$injectObjectContext();
  }
}
