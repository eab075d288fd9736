/*
 * title, link and pubDate are fixed when the entry is built, and dateText is derived from pubDate
 * through the timer's formatDate. The other fields are filled in afterwards, through the setters
 * or directly.
 */
package app.model;

import java.util.Date;

import it.lannorio.newsengine.LannorioRssReaderActivity;

/**
 * One entry of a fetched feed. dateText is the date as the rows show it, made once here.
 */
public class FeedEntry {
    public final String title;
    public final String link;
    public final Date pubDate;
    public final CharSequence dateText;
    public String imageUrl;
    public String content;
    public String ampContent;
    public String summary;
    /** The entry's own source name, shown on its row. */
    public String category;
    public String mobileLink;

    public FeedEntry(String title, String link, Date pubDate, LannorioRssReaderActivity.SessionTimer timer) {
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
        // A null pubDate leaves dateText null without touching timer, so timer may be null only in
        // that case.
        this.dateText = pubDate == null ? null : timer.formatDate(pubDate);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAmpContent(String ampContent) {
        this.ampContent = ampContent;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * The feed name is stored in category, the field that the rows show as the source.
     */
    public void setFeedName(String feedName) {
        this.category = feedName;
    }
}
