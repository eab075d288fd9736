/*
 * A plain mutable holder with public fields and no logic. Any field may be null, and Gson fills
 * only the fields whose keys appear in the JSON, leaving the rest null.
 */
package app.model;

import java.util.Date;

/**
 * One article as the lists, the state cache and the notifications pass it on. The state cache
 * keys it by link. It is also the Gson target of the stats server's scored articles, whose JSON
 * keys are these field names.
 */
public class Article {
    public String title;
    public String link;
    public Date date;
    public String imageUrl;
    public String description;
    /** Display name of the feed the article comes from. */
    public String source;
    /** Key of the feed the article comes from. */
    public String newsfeed;
    public String mirrorLink;
    public String author;
    public String category;
}
