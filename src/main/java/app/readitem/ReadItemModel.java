package app.readitem;

import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.e0_2;
import io.realm.exceptions.RealmError;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class ReadItemModel
    extends RealmObject
    implements e0_2 {
  /**
   * Built lazily on the first openRealm call and reused for every later open.
   */
  private static RealmConfiguration realmConfig = null;

  /**
   * Blocks until AdsConfigManager finishes waiting on Realm init, then opens ReadItem.realm. Any
   * Exception or RealmError is logged and yields null, so callers must check for null.
   */
  public static Realm openRealm() {
    try {
      AdsConfigManager.getInstance()
          .waitRealmInit();
      if (realmConfig == null) {
        // Schema version 4 must match the final step of ReadItemMigration, which upgrades files at
        // 0 through 3. Raising the version needs a matching migration block.
        realmConfig =
            new RealmConfiguration.Builder()
            .schemaVersion(4)
            .migration(new ReadItemMigration())
            .name("ReadItem.realm")
            .build();
      }
      return Realm.getInstance(realmConfig);
    } catch (Exception | RealmError e) {
      LogUtil.logDebugTimed("ReadItemModel", e.getMessage());
      return null;
    }
  }

  public void setLastReadLater(Date lastReadLater) {
    this.lastReadLater = lastReadLater;
  }

  public void setMobileUrl(String mobileUrl) {
    this.mobileUrl = mobileUrl;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  @Override
  public Date a() {
    return date;
  }

  @Override
  public String b() {
    return url;
  }

  @Override
  public Date c() {
    return lastViewed;
  }

  @Override
  public String d() {
    return author;
  }

  @Override
  public String e() {
    return summary;
  }

  @Override
  public Boolean f() {
    return readLater;
  }

  @Override
  public String g() {
    return mobileUrl;
  }

  @Override
  public Boolean h() {
    return starred;
  }

  @Override
  public String i() {
    return feedName;
  }

  @Override
  public Date l() {
    return lastClicked;
  }

  @Override
  public String m() {
    return category;
  }

  @Override
  public Date n() {
    return lastReadLater;
  }

  public void setStarred(Boolean starred) {
    this.starred = starred;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setReadLater(Boolean readLater) {
    this.readLater = readLater;
  }

  public void setLastViewed(Date lastViewed) {
    this.lastViewed = lastViewed;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public void setLastClicked(Date lastClicked) {
    this.lastClicked = lastClicked;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public Date date;

  public String url;

  public Date lastViewed;

  public String author;

  public String summary;

  public Boolean readLater;

  public String mobileUrl;

  public Boolean starred;

  public String feedName;

  public Date lastClicked;

  public String category;

  public Date lastReadLater;

  /**
   * Proxy instances get their object context injected here. Plain instances are left as they are.
   */
  public ReadItemModel() {
    if (this instanceof RealmObjectProxy) ((RealmObjectProxy) this)
        .realm$injectObjectContext();
  }
}
