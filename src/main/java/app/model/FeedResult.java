/*
 * returnCode and returnMessage are fixed when the result is built; the other fields start at their
 * defaults (null, 0, false) and are filled in afterwards. items is a raw list, so its element type
 * is not checked.
 */
package app.model;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;

/**
 * What FeedFetchTask hands to the activity's feed handler: the entries of one feed page.
 */
public class FeedResult {
    public final int returnCode;
    public final String returnMessage;
    public int feedId;
    public ArrayList items;
    public boolean hasFeedNames;
    public Date lastDate;
    public SwipeRefreshLayout swipeRefreshLayout;

    public FeedResult(int returnCode, String returnMessage) {
        this.returnCode = returnCode;
        this.returnMessage = returnMessage;
    }
}
