/*
 * Writes a version 2 store as JSON into the app's files directory before anything opens it. It
 * then opens the store through ReadItem.openRealm and checks the migrated row and the main
 * screen's starred, read later and history lists. Finally, a star saved through ArticleStateCache
 * must be written back to the same file at version 5 with the current field names. The file is
 * read back as text, so plain substring checks can inspect it.
 */
package app.readitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.ArticleStateCache;
import app.model.Article;
import io.realm.Realm;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.newsengine.TestServer;

/**
 * Saved articles live in files/ReadItem.realm under their stored field names: a file an older
 * version wrote is migrated when opened, its rows show in the saved lists, and what the state
 * cache saves is written there.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedArticlesFileTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(false);
    }

    @Test
    public void anOlderFileIsMigratedShownAndSavesAreWritten() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ReadItem.realm");
        // Version 2: read later was still stored as "readLater", and rows had no title.
        Files.write(file.toPath(), ("{\"version\":2,\"classes\":{\"ReadItemModel\":["
                + "{\"url\":\"http://a.example/1\",\"isStarred\":true,\"ts\":3000,\"PubDate\":500},"
                + "{\"url\":\"http://a.example/2\",\"readLater\":true,\"ts\":2000,\"PubDate\":500},"
                + "{\"url\":\"http://a.example/3\",\"ts\":1000,\"PubDate\":500}],"
                + "\"LegacyReadItem\":[{\"url\":\"http://a.example/0\"}]}}").getBytes(StandardCharsets.UTF_8));

        Realm realm = ReadItem.openRealm();
        ReadItem old = realm.where(ReadItem.class).equalTo("url", "http://a.example/2").findFirst();
        // After migration the old readLater flag reads through getReadLater, and PubDate 500 reads
        // back as a Date of 500 ms.
        assertTrue(old.getReadLater());
        assertEquals(new Date(500), old.getPubDate());

        LannorioRssReaderActivity a = TestServer.startMain();
        RecyclerView starred = TestServer.show(a, R.id.action_starred);
        // Only row 1 is starred and only row 2 is read later; the rows have no title, so each
        // list's title shows the url.
        assertEquals(1, starred.getChildCount());
        assertEquals("http://a.example/1", TestServer.title(starred, 0));
        RecyclerView readLater = TestServer.show(a, R.id.action_read_later);
        assertEquals(1, readLater.getChildCount());
        assertEquals("http://a.example/2", TestServer.title(readLater, 0));
        RecyclerView history = TestServer.show(a, R.id.action_history);
        // History holds all three rows, newest ts first, so ts 1000 lands last at index 2.
        assertEquals(3, history.getChildCount());
        assertEquals("http://a.example/3", TestServer.title(history, 2));

        Article article = new Article();
        article.link = "http://a.example/4";
        article.title = "Fourth";
        article.date = new Date(2000);
        // Saving through the cache rather than the realm object checks that the cache writes to
        // this same file.
        ArticleStateCache.getInstance().saveStarred(article, true);
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The message argument prints the whole file when a check fails; isReadLater now stands
        // where readLater was.
        assertTrue(stored, stored.contains("\"version\":5"));
        assertTrue(stored, stored.contains("\"isReadLater\":true"));
        assertTrue(stored, stored.contains("\"isStarred\":true"));
        assertTrue(stored, stored.contains("\"title\":\"Fourth\""));
        assertTrue(stored, stored.contains("\"PubDate\":2000"));
    }
}
