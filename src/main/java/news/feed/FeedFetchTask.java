/*
 * A Runnable that fetches a feed's JSON through AppUtils.fetchFromMirrors and parses it into a
 * FeedResult of FeedEntry items. It then computes the earliest item date and posts the result to
 * the handler as a Message with what 169. A fetch exception, an OutOfMemoryError, an empty
 * response or a parse error each produces one placeholder entry titled with the feed title, so a
 * failed fetch still delivers a result.
 */
package news.feed;

import app.feeds2.AppUtils;

import android.os.Handler;
import android.os.Message;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.lannorio.newsengine.LannorioRssReaderActivity;

import app.model.FeedEntry;
import app.model.FeedResult;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedFetchTask implements Runnable {

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final Handler handler;
    private LannorioRssReaderActivity activity;
    private final int feedId;
    private final String title;
    private final String url;
    private Exception error = null;

    public FeedFetchTask(String url, LannorioRssReaderActivity activity, int id, String title, SwipeRefreshLayout swipeRefreshLayout, Handler handler) {

        this.activity = activity;
        this.feedId = id;
        this.title = title;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.handler = handler;
        this.url = url;
    }

    public void run() {

        FeedResult feedResult;
        String html;
        try {
            html = AppUtils.fetchFromMirrors(activity, this.url);
        } catch (Exception error) {
            error.printStackTrace();
            this.error = error;
            // The title is inserted without escaping. If it contains a quote, this text no longer
            // parses, and the parse catch below builds the same single placeholder entry.
            html = "{ \"feed\": [{\"link\": \"\", \"title\": \"" + title + "\"}], " + "\"returnMessage\": \"\", \"returnCode\": 0}";
        } catch (OutOfMemoryError error) {
            // Unlike the exception branch, this fallback puts the title into returnMessage as
            // well.
            System.gc();
            html = "{ \"feed\": [{\"link\": \"\", \"title\": \"" + title + "\"}], " + "\"returnMessage\": \"" + title + "\", \"returnCode\": 0}";
        }
        if (html == null || html.isEmpty()) {
            html = "{ \"feed\": [{\"link\": \"\", \"title\": \"" + title + "\"}], " + "\"returnMessage\": \"" + title + "\", \"returnCode\": 0}";
        }

        try {
            JSONTokener tokener = new JSONTokener(html);
            // A top-level value that is not an object throws ClassCastException, which the catch
            // below handles.
            JSONObject feedJson = (JSONObject) tokener.nextValue();

            // returnCode, returnMessage and feed are required, as are title and link on each item.
            // A missing key throws and replaces the whole feed with the placeholder.
            feedResult = new FeedResult(feedJson.getInt("returnCode"), feedJson.getString("returnMessage"));
            feedResult.feedId = feedId;
            JSONArray items = feedJson.getJSONArray("feed");
            feedResult.items = new ArrayList();

            for (var j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                Date pubDate = null;
                if (item.has("pubdate") && !item.getString("pubdate").equals("0")) {
                    // pubdate is seconds as a string, with "0" meaning undated. For example "1000"
                    // becomes 1,000,000 ms. A non-numeric value throws and discards the whole
                    // feed.
                    pubDate = new Date(Long.parseLong(item.getString("pubdate")) * 1000);
                }
                FeedEntry newFeedItem = new FeedEntry(item.getString("title"), item.getString("link"), pubDate, this.activity.sessionTimer);

                if (item.has("img")) {
                    newFeedItem.setImageUrl(item.getString("img"));
                }
                if (item.has("content")) {
                    newFeedItem.setContent(item.getString("content"));
                }
                if (item.has("ampcontent")) {
                    newFeedItem.setAmpContent(item.getString("ampcontent"));
                }
                if (item.has("summary")) {
                    newFeedItem.setSummary(item.getString("summary"));
                }
                // feedname takes precedence over tag, and only feedname sets hasFeedNames.
                if (item.has("feedname")) {
                    newFeedItem.setFeedName(item.getString("feedname"));
                    feedResult.hasFeedNames = true;
                } else if (item.has("tag")) {
                    newFeedItem.setFeedName(item.getString("tag"));
                }
                if (item.has("mlink")) {
                    newFeedItem.mobileLink = item.getString("mlink");
                }
                feedResult.items.add(newFeedItem);

            }
            this.error = null;
        } catch (Exception e1) {
            feedResult = new FeedResult(0, "");
            feedResult.items = new ArrayList();
            FeedEntry newFeedItem = new FeedEntry(this.title, "", null, this.activity.sessionTimer);
            feedResult.items.add(newFeedItem);
        }
        // Keeps the earliest pubDate; undated items are skipped.
        Date lastDate = null;
        for (Object entry :
                feedResult.items) {
            FeedEntry item = (FeedEntry) entry;
            // The comparison keeps the earliest date, so lastDate ends as the oldest dated item.
            if (item.pubDate != null && (lastDate == null || lastDate.after(item.pubDate))) {
                lastDate = item.pubDate;
            }
        }
        if (lastDate == null) {
            // With no dated items, the date falls back to 24 hours before now; 86,400,000 ms fits
            // in an int, so the multiplication does not overflow.
            lastDate = new Date(new Date().getTime() - 24 * 3600 * 1000);
        }
        feedResult.lastDate = lastDate;
        // The refresh layout travels with the result to the handler's receiver.
        feedResult.swipeRefreshLayout = this.swipeRefreshLayout;
        Message msg = new Message();
        msg.what = 169;
        msg.obj = feedResult;
        // The handler tells this result apart from other messages by what 169.
        this.handler.sendMessage(msg);

    }

}
