/*
 * Records opened articles as LegacyReadItem rows in Realm and answers whether a URL was recorded,
 * falling back to an in-memory URL list when Realm cannot be opened. getInstance creates the
 * single instance lazily, without locking.
 */
package app.cache;

import app.readitem.LegacyReadItem;
import app.readitem.ReadItem;

import app.model.Article;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

public class ArticleHistory {

    private ArrayList recordedUrls;
    static ArticleHistory instance;

    public static ArticleHistory getInstance() {
        if (instance == null) {
            instance = new ArticleHistory();
        }

        return instance;
    }

    public void recordArticle(Article article) {

        final Realm realmDB = ReadItem.openRealm();
        if (realmDB != null) {
            LegacyReadItem newelement = new LegacyReadItem();
            // lastStarred receives the article's own date, or now when it has none, while
            // lastClicked is set to the moment of recording.
            newelement.setLastStarred(article.date==null? new Date() : article.date);
            newelement.setUrl(article.link);
            newelement.setLastClicked(new Date());
            realmDB.beginTransaction();
            realmDB.copyToRealm(newelement);
            realmDB.commitTransaction();
            realmDB.close();
        }

        if (recordedUrls != null)
            recordedUrls.add(article.link);

    }

    public boolean isRecorded(String url) {
        final Realm realmDB = ReadItem.openRealm();

        if (realmDB != null) {
            LegacyReadItem articleDB = realmDB.where(LegacyReadItem.class).equalTo("url", url)
                    .findFirst();
            return articleDB != null;
        }

        // Reached only when Realm could not be opened, so the answer then comes from the in-memory
        // list.
        return recordedUrls.contains(url);
    }
}
