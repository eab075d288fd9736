package app.readitem;

import io.realm.RealmObject;
import io.realm.c0_2;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * a(), b() and c() return lastClicked, url and lastStarred respectively.
 */
public class LegacyReadItem
    extends RealmObject
    implements c0_2 {
  @Override
  public Date a() {
    return lastClicked;
  }

  @Override
  public String b() {
    return url;
  }

  @Override
  public Date c() {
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

  /**
   * Proxy instances get their object context injected here. Plain instances are left as they are.
   */
  public LegacyReadItem() {
    if (this instanceof RealmObjectProxy) ((RealmObjectProxy) this)
        .realm$injectObjectContext();
  }
}
