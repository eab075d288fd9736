/*
 * Holds one page of feed items with their total count and page index.
 */
package news.feed;

import java.util.ArrayList;

public class FeedListing {

    public ArrayList items = null;
    public int totalCount;
    public int pageIndex;


}
