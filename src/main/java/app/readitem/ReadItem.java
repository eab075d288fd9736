/*
 * A Realm model for saved articles, plus the one entry point that opens their realm. openRealm
 * first waits for AdsConfigManager's Realm init, then builds the configuration once and opens a
 * Realm with it; each Realm returned needs closing by its caller. The accessors read and write the
 * public fields directly. Several fields are stored under other column names through @RealmField,
 * so the Java name and the stored name differ.
 */
package app.readitem;

import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.exceptions.RealmError;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * A saved article: read, starred or read later. Stored as "ReadItemModel"; ts is when it was last
 * touched and PubDate the article's own date.
 */
@RealmClass(name = "ReadItemModel")
public class ReadItem
    extends RealmObject {
  /**
   * Built lazily on the first openRealm call and reused for every later open.
   */
  private static RealmConfiguration realmConfig = null;

  /**
   * Blocks until AdsConfigManager finishes waiting on Realm init, then opens ReadItem.realm. Any
   * Exception or RealmError is logged and yields null, so callers must check for null.
   */
  public static Realm openRealm() {
    // This one catch turns every failure, whether in waiting on init, migrating or opening, into a
    // null return.
    try {
      AdsConfigManager.getInstance()
          .waitRealmInit();
      if (realmConfig == null) {
        // Schema version 5 must match the final step of ReadItemMigration, which upgrades files at
        // 0 through 4. Raising the version needs a matching migration block.
        realmConfig =
            new RealmConfiguration.Builder()
            .schemaVersion(5)
            .migration(new ReadItemMigration())
            .name("ReadItem.realm")
            .build();
      }
      // The Realm returned is tied to the calling thread and may be used only on it.
      return Realm.getInstance(realmConfig);
    } catch (Exception | RealmError e) {
      // Only the message is logged, and it may be null; the stack trace is dropped.
      LogUtil.logDebugTimed("ReadItem", e.getMessage());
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

  /**
   * Reads the ts column; the article's own date comes from getPubDate instead.
   */
  public Date getDate() {
    return date;
  }

  /**
   * Accessor and field names differ here and below: getLink reads url, getDescription reads
   * summary, and getSource reads feedName, not category.
   */
  public String getLink() {
    return url;
  }

  public Date getPubDate() {
    return pubDate;
  }

  public String getDescription() {
    return summary;
  }

  /**
   * Boxed Boolean: null when never set, which is not the same as false, so unboxing it without a
   * check throws.
   */
  public Boolean getReadLater() {
    return readLater;
  }

  public String getMobileUrl() {
    return mobileUrl;
  }

  public Boolean getStarred() {
    return starred;
  }

  public String getSource() {
    return feedName;
  }

  public String getCategory() {
    return category;
  }

  public Date getLastReadLater() {
    return lastReadLater;
  }

  public String getTitle() {
    return title;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setFeedName(String feedName) {
    this.feedName = feedName;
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

  public void setPubDate(Date pubDate) {
    this.pubDate = pubDate;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public void setLastStarred(Date lastStarred) {
    this.lastStarred = lastStarred;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  /**
   * The Java field can be renamed freely because the column name comes from the annotation;
   * changing the annotation changes the stored schema and needs a migration step.
   */
  @RealmField(name = "ts")
  public Date date;

  public String url;

  @RealmField(name = "PubDate")
  public Date pubDate;

  public String author;

  public String summary;

  @RealmField(name = "isReadLater")
  public Boolean readLater;

  @RealmField(name = "murl")
  public String mobileUrl;

  @RealmField(name = "isStarred")
  public Boolean starred;

  public String feedName;

  public Date lastStarred;

  public String category;

  public Date lastReadLater;

  public String title;

  public String imageUrl;

  /**
   * Proxy instances get their object context injected here. Plain instances are left as they are.
   */
  public ReadItem() {
    if (this instanceof RealmObjectProxy) ((RealmObjectProxy) this)
        .realm$injectObjectContext();
  }
}
