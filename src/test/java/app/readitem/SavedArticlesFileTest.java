package app.readitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.ArticleStateCache;
import app.model.Article;
import io.realm.Realm;

/**
 * Saved articles live in files/ReadItem.realm under their stored field names: a file an older
 * version wrote is migrated when opened, and what the state cache saves is written there.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedArticlesFileTest {
    @Test
    public void anOlderFileIsMigratedAndSavesAreWritten() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ReadItem.realm");
        // Version 3: read later was still stored as "readLater".
        Files.write(file.toPath(), ("{\"version\":3,\"classes\":{\"ReadItemModel\":[{\"url\":\"http://a.example/1\","
                + "\"readLater\":true,\"ts\":1000,\"PubDate\":500}]}}").getBytes(StandardCharsets.UTF_8));

        Realm realm = ReadItem.openRealm();
        ReadItem old = realm.where(ReadItem.class).equalTo("url", "http://a.example/1").findFirst();
        assertTrue(old.getReadLater());
        assertEquals(new Date(500), old.getLastViewed());

        Article article = new Article();
        article.link = "http://a.example/2";
        article.title = "Second";
        article.date = new Date(2000);
        ArticleStateCache.getInstance().saveHidden(article, true);
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("\"version\":5"));
        assertTrue(stored, stored.contains("\"isReadLater\":true"));
        assertTrue(stored, stored.contains("\"isStarred\":true"));
        assertTrue(stored, stored.contains("\"title\":\"Second\""));
        assertTrue(stored, stored.contains("\"PubDate\":2000"));
    }
}
