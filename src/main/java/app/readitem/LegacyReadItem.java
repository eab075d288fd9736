/*
 * Realm model with three public fields. The realmGet$ methods implement the generated proxy
 * interface, and the setters assign the fields directly. The constructor binds instances that are
 * Realm proxies to their Realm context; plain instances skip that step.
 */
package app.readitem;

import io.realm.RealmObject;
import io.realm.app_readitem_LegacyReadItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * An opened article as ArticleHistory records it: its url, when it was opened and its own date.
 */
public class LegacyReadItem
    extends RealmObject
    implements app_readitem_LegacyReadItemRealmProxyInterface {
  @Override
  public Date realmGet$lastClicked() {
    return lastClicked;
  }

  @Override
  public String realmGet$url() {
    return url;
  }

  @Override
  public Date realmGet$lastStarred() {
    return lastStarred;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setLastClicked(Date lastClicked) {
    this.lastClicked = lastClicked;
  }

  public void setLastStarred(Date lastStarred) {
    this.lastStarred = lastStarred;
  }

  public String url;

  public Date lastClicked;

  public Date lastStarred;

  public LegacyReadItem() {
    if (this instanceof RealmObjectProxy) ((RealmObjectProxy) this)
        .realm$injectObjectContext();
  }
}
