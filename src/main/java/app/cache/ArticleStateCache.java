/*
 * Tracks, per article URL, whether it is read, starred or bookmarked. reload fills three in-memory
 * lists from Realm rows newer than a cutoff date, and the set, save and markRead methods write to
 * Realm first and then patch the matching list. isStarred and isBookmarked answer from the list,
 * and query Realm only for articles at or before the cutoff. Most changes pass the URL to every
 * listener, or null after bulk changes. When Realm cannot be opened the lists are still patched;
 * when a Realm write throws, the lists and listeners are left untouched.
 */
package app.cache;

import app.analytics.AppServices;

import app.feeds2.LogUtil;

import app.readitem.ReadItem;

import app.model.Article;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps in-memory URL lists for read, starred and bookmarked articles, mirrored in Realm.
 * Bookmarked is stored in the readLater field. Every change is passed to the listeners.
 */
public class ArticleStateCache {

    /**
     * Lists of URL strings, null until the first reload; every writer checks for null before
     * touching them.
     */
    private ArrayList starredUrls;
    private ArrayList bookmarkedUrls;
    private ArrayList readUrls;
    /**
     * Cutoff of the loaded window: the lists hold rows whose PubDate is after it. While it is
     * null, isStarred and isBookmarked answer from the lists alone.
     */
    private Date minPubDate;
    private static ArticleStateCache instance;

    /**
     * Lazily created on first call, with no locking.
     */
    public static ArticleStateCache getInstance() {
        if (instance == null) {
            instance = new ArticleStateCache();
        }

        return instance;
    }

    public interface ArticleStateListener {
        void onStateChanged(String url);
    }

    /**
     * Listeners must not add or remove listeners from inside onStateChanged, since the for-each
     * loop in notifyListeners would then throw ConcurrentModificationException.
     */
    private ArrayList listeners = new ArrayList<ArticleStateListener>();

    public void addListener(ArticleStateListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first match, so a listener added twice is still called once
     * after a single removal.
     */
    public void addListenerRemoval(ArticleStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null url tells listeners that any article's state may have changed.
     */
    private void notifyListeners(String url) {
        if (this.listeners != null) {
            for (Object o : this.listeners) {
                ArticleStateListener listener = (ArticleStateListener) o;
                listener.onStateChanged(url);
            }
        }
    }


    /**
     * Builds a new row from an article. pubDate falls back to now when the article has no date.
     */
    ReadItem toEntity(Article article) {
        ReadItem dbitem = new ReadItem();
        // Stored as a string, or null when the article has no mirror link.
        dbitem.setMobileUrl(article.mirrorLink != null ? article.mirrorLink.toString() : null);
        dbitem.setPubDate(article.date == null ? new Date() : article.date);
        dbitem.setSummary(article.description);
        dbitem.setAuthor(article.author);
        dbitem.setUrl(article.link);
        dbitem.setCategory(article.category);
        dbitem.setTitle(article.title);
        dbitem.setImageUrl(article.imageUrl);
        dbitem.setFeedName(article.source);
        return dbitem;
    }

    /**
     * Only ever widens the window: the lists are rebuilt when no cutoff exists or the new cutoff
     * is earlier. With the cutoff at day 10, reload(day 5) reloads every row newer than day 5,
     * while reload(day 12) does nothing and keeps the lists.
     */
    public void reload(Date date) {
        if (minPubDate == null || minPubDate.after(date)) {
            minPubDate = date;
            // The lists are reset before Realm is opened, so if it cannot be opened they stay
            // empty while minPubDate has still moved.
            readUrls = new ArrayList();
            starredUrls = new ArrayList();
            bookmarkedUrls = new ArrayList();

            final Realm realmDB = ReadItem.openRealm();
            if (realmDB != null) {

                // Every row in the window counts as read; the starred and readLater flags are
                // nullable Booleans, and null counts as false.
                List entries = realmDB.where(ReadItem.class).greaterThan("PubDate", minPubDate).findAll();

                Iterator iterator = entries.iterator();

                while (iterator.hasNext()) {
                    ReadItem item = (ReadItem) iterator.next();
                    readUrls.add(item.getLink());
                    if (item.getStarred() != null && item.getStarred()) {
                        starredUrls.add(item.getLink());
                    }
                    if (item.getReadLater() != null && item.getReadLater()) {
                        bookmarkedUrls.add(item.getLink());
                    }
                }
            }

            notifyListeners(null);
        }
    }

    /**
     * Writes the flag only to an existing row, stamping date and lastStarred with one instant. For
     * an unknown URL the transaction is cancelled and no row is created, yet the list and
     * listeners below are still updated.
     */
    public void setStarred(String url, Boolean value) {
        final Realm realmDB = ReadItem.openRealm();

        if (realmDB != null) {

            ReadItem articleDB = realmDB.where(ReadItem.class).equalTo("url", url).findFirst();

            try {
                realmDB.beginTransaction();
                if (articleDB != null) {
                    articleDB.setStarred(value);
                    final Date now = new Date();
                    articleDB.setDate(now);
                    articleDB.setLastStarred(now);
                    realmDB.commitTransaction();
                } else {
                    realmDB.cancelTransaction();
                }
                realmDB.close();
            } catch (java.lang.IllegalAccessError e) {
                LogUtil.logDebugThrowable(" DB ERROR", "error writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return;
            } catch (java.lang.IllegalStateException e) {
                LogUtil.logDebugThrowable(" DB ERROR", "exception writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return;
            }
        }

        if (starredUrls!=null) {
            // Identity check: only Boolean.TRUE adds the URL, while false or null removes it. The
            // contains check keeps each URL listed once.
            if (Boolean.TRUE == value) {
                if (!starredUrls.contains(url))
                    starredUrls.add(url);
            } else
                starredUrls.remove(url);
        }

        notifyListeners(url);
    }

    public boolean isRead(String url) {
        return (readUrls != null && readUrls.contains(url));
    }

    /**
     * A URL in the list is starred. Otherwise, articles published after the cutoff are covered by
     * the list and get false without a query; only those at or before it, which reload never
     * loaded, are read from Realm. With the cutoff at day 10, a day-12 article not in the list is
     * false at once, while a day-8 article is looked up. The looked-up flag is not added to the
     * list, so the lookup repeats on each call.
     */
    public boolean isStarred(String url, Date pubDate) {
        if (!(starredUrls != null && starredUrls.contains(url))) {

            if (!(minPubDate != null && pubDate != null && minPubDate.compareTo(pubDate) >= 0)) {
                return false;
            }

            final Realm realmDB = ReadItem.openRealm();

            if (realmDB != null) {
                final ReadItem item = realmDB.where(ReadItem.class).equalTo("url", url).findFirst();
                realmDB.close();
                if (item != null && item.getStarred() != null)
                    return item.getStarred();
            }
            return false;
        }
        return true;
    }


    public boolean isBookmarked(String url, Date pubDate) {
        if (!(bookmarkedUrls != null && bookmarkedUrls.contains(url))) {
            // Same rule as isStarred, reading the readLater field.
            if (!(minPubDate != null && pubDate != null && minPubDate.compareTo(pubDate) >= 0)) {
                return false;
            }

            final Realm realmDB = ReadItem.openRealm();

            if (realmDB != null) {
                final ReadItem item = realmDB.where(ReadItem.class).equalTo("url", url).findFirst();
                realmDB.close();
                if (item != null && item.getReadLater() != null)
                    return item.getReadLater();
            }

            return false;

        }

        return true;
    }

    public void setBookmarked(String url, Boolean value) {
        final Realm realmDB = ReadItem.openRealm();

        if (realmDB != null) {

            // Like setStarred, but stamps lastReadLater and leaves unknown URLs without a row.
            ReadItem articleDB = realmDB.where(ReadItem.class).equalTo("url", url).findFirst();
            try {
                realmDB.beginTransaction();
                if (articleDB != null) {
                    articleDB.setReadLater(value);
                    final Date now = new Date();
                    articleDB.setDate(now);
                    articleDB.setLastReadLater(now);
                    realmDB.commitTransaction();
                } else {
                    realmDB.cancelTransaction();
                }
                realmDB.close();
            } catch (java.lang.IllegalAccessError e) {
                LogUtil.logDebugThrowable(" DB ERROR", "error writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return;
            } catch (java.lang.IllegalStateException e) {
                LogUtil.logDebugThrowable(" DB ERROR", "exception writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return;
            }

        }

        if (bookmarkedUrls!=null) {
            if (Boolean.TRUE == value) {
                if (!bookmarkedUrls.contains(url))
                    bookmarkedUrls.add(url);
            } else
                bookmarkedUrls.remove(url);
        }

        notifyListeners(url);
    }

    // Returns true if writing to the database failed.
    public boolean saveStarred(Article article, Boolean value) {
        // Never set to true here, so a completed write and a Realm that cannot be opened both
        // return false.
        boolean needsReload = false;

        final Realm realmDB = ReadItem.openRealm();

        if (realmDB != null) {

            // Unlike setStarred, this creates a row from the article when none exists.
            ReadItem articleDB = realmDB.where(ReadItem.class).equalTo("url", article.link).findFirst();
            try {
                // One transaction covers both branches, so a new row and its flag are committed
                // together.
                realmDB.beginTransaction();
                if (articleDB != null) {
                    articleDB.setStarred(value);
                    final Date now = new Date();
                    articleDB.setDate(now);
                    articleDB.setLastStarred(now);
                } else {
                    // toEntity fills pubDate and the content fields; the flag, date and
                    // lastStarred set below share one timestamp.
                    final ReadItem dbitem = toEntity(article);
                    dbitem.setStarred(value);
                    final Date now = new Date();
                    dbitem.setDate(now);
                    dbitem.setLastStarred(now);
                    realmDB.copyToRealm(dbitem);
                }
                realmDB.commitTransaction();
                realmDB.close();

            } catch (java.lang.IllegalAccessError e) {
                LogUtil.logDebugThrowable(" DB ERROR", "error writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return true;
            } catch (java.lang.IllegalStateException e) {
                LogUtil.logDebugThrowable(" DB ERROR", "exception writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return true;
            }
        }

        if (starredUrls!=null) {
            if (Boolean.TRUE == value) {
                if (!starredUrls.contains(article.link))
                    starredUrls.add(article.link);
            } else
                starredUrls.remove(article.link);
        }

        notifyListeners(article.link);

        return needsReload;
    }

    // Returns true if writing to the database failed.
    public boolean saveBookmarked(Article article, Boolean value) {
        // Same flow as saveStarred, using readLater and lastReadLater, and also returning false
        // unless a write throws.
        boolean needsReload = false;

        final Realm realmDB = ReadItem.openRealm();
        if (realmDB != null) {

            final ReadItem articleDB = realmDB.where(ReadItem.class).equalTo("url", article.link).findFirst();
            try {
                realmDB.beginTransaction();
                if (articleDB != null) {
                    articleDB.setReadLater(value);
                    final Date now = new Date();
                    articleDB.setDate(now);
                    articleDB.setLastReadLater(now);
                } else {
                    final ReadItem dbitem = toEntity(article);
                    dbitem.setReadLater(value);
                    final Date now = new Date();
                    dbitem.setDate(now);
                    dbitem.setLastReadLater(now);
                    realmDB.copyToRealm(dbitem);
                }
                realmDB.commitTransaction();
                realmDB.close();

            } catch (java.lang.IllegalAccessError e) {
                LogUtil.logDebugThrowable(" DB ERROR", "error writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return true;
            } catch (java.lang.IllegalStateException e) {
                LogUtil.logDebugThrowable(" DB ERROR", "exception writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return true;
            }
        }

        if (bookmarkedUrls!=null) {
            if (Boolean.TRUE == value) {
                if (!bookmarkedUrls.contains(article.link))
                    bookmarkedUrls.add(article.link);
            } else
                bookmarkedUrls.remove(article.link);
        }

        notifyListeners(article.link);

        return needsReload;
    }

    /**
     * Only the read list loses the URL. The starred and bookmarked lists keep it, and no listener
     * is notified.
     */
    public void removeArticle(ReadItem item) {
        // The URL leaves the read list before the row is deleted, so if deleteFromRealm throws,
        // the list has already changed. Realm only allows deleteFromRealm on a managed object
        // inside a write transaction, which the caller must have open.
        if (item != null) {
            if (this.readUrls != null)
                this.readUrls.remove(item.getLink());

            item.deleteFromRealm();
        }
    }

    /**
     * Read later was cleared in Realm: no article is bookmarked any more.
     */
    public void clearBookmarked() {
        // Touches no Realm rows; it only empties the list and tells listeners that everything may
        // have changed.
        if (bookmarkedUrls != null) {
            bookmarkedUrls.clear();
        }
        notifyListeners(null);
    }

    /**
     * Read state is not a stored flag: any row counts as read once reload loads it. This ensures a
     * row exists, creating it from the article with toEntity when missing, so a later reload lists
     * the URL as read if its pubDate is after the cutoff.
     */
    public void markRead(Article article) {
        final Realm realmDB = ReadItem.openRealm();
        if (realmDB != null) {

            final ReadItem articleDB = realmDB.where(ReadItem.class).equalTo("url", article.link).findFirst();
            try {
                realmDB.beginTransaction();
                if (articleDB != null) {
                    // Marking read only refreshes the date; starred and bookmark flags are left
                    // alone.
                    articleDB.setDate(new Date());
                } else {
                    final ReadItem dbitem = toEntity(article);
                    dbitem.setDate(new Date());
                    realmDB.copyToRealm(dbitem);
                }
                realmDB.commitTransaction();
                realmDB.close();

            } catch (java.lang.IllegalAccessError e) {
                LogUtil.logDebugThrowable(" DB ERROR", "error writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return;
            } catch (java.lang.IllegalStateException e) {
                LogUtil.logDebugThrowable(" DB ERROR", "exception writing to db", e);
                AppServices.logCrashLog("Realm error catched");
                AppServices.recordError(e);
                return;
            }
        }

        // Listed once, so that removeArticle takes it off the list.
        if (readUrls!=null && !readUrls.contains(article.link)) {
            readUrls.add(article.link);
        }

        notifyListeners(article.link);
    }
}
