/*
 * Fills the pager with a single placeholder page while feed pages are not shown. The page shows a
 * network error label when offline, and otherwise an empty list under a spinner. It offers no menu
 * items, never starts a fetch itself and is titled Loading.... release still walks the activity's
 * feed list and releases each feed adapter that is a FeedPageAdapter, as the feed pager does.
 */
package app.feeds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import java.util.Iterator;

import app.feeds2.AppUtils;
import app.listeners.FeedPageAdapter;
import app.model.FeedItem;

public class LoadingPagerAdapter extends PagerAdapter implements FeedPageAdapter {

    private LannorioRssReaderActivity activity;
    private LayoutInflater inflater;

    @Override
    public boolean isViewFromObject(View container, Object object) {
        return container == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public String getScreenName() {
        return "loading";
    }


    public void release() {
        Iterator it = this.activity.feedState.items.iterator();

        while (it.hasNext()) {
            FeedItem item = (FeedItem) it.next();

            if (item.adapter instanceof FeedPageAdapter) {
                ((FeedPageAdapter) item.adapter).release();
            }
        }

    }

    public LoadingPagerAdapter(LannorioRssReaderActivity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public boolean onMenuItemSelected(LannorioRssReaderActivity activity, MenuItem item) {
        return false;
    }

    @Override
    public int getCount() {
        return 1;
    }

    public boolean onCreateMenu(LannorioRssReaderActivity activity, int position, Menu menu) {
        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Loading...";
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent and added to the container at the end.
        View view = inflater.inflate(R.layout.single_feed, null);
        RecyclerView list = view.findViewById(R.id.list);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final TextView label = view.findViewById(R.id.textLabel);


        // Offline, only the error label shows. This page has no refresh button or listener, so
        // nothing retries from here.
        if (AppUtils.isNetworkUnavailable(activity)) {
            // none - show error
            label.setText(R.string.network_error);
            label.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            list.setVisibility(View.GONE);


        } else {
            // show list
            label.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            // With no adapter the list has no rows, and the spinner is the only visible content.
            list.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
        }
        // The page is tagged with its position as feed pages are; with a single page that position
        // is 0.
        view.setTag(position);
        container.addView(view);

        return view;
    }
}
