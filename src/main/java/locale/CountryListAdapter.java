package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.alsavio.FeedLocalizations;
import app.config.AdsConfigManager;
import it.lannorio.newsengine.R;

/**
 * The feeds of every language or country, one group each. Ticking a feed enables it, unticking
 * removes it; filter keeps the feeds whose key or description holds the query.
 */
public class CountryListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final FeedLocalizations localizations;
    private final List<String> groups = new ArrayList<>();
    private final List<List<String>> allFeeds = new ArrayList<>();
    private final List<List<String>> shownFeeds = new ArrayList<>();

    public CountryListAdapter(Context context) {
        this.context = context;
        localizations = new FeedLocalizations(context);
        Resources res = context.getResources();
        List<String> arrays = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.supportedLocalizationsFeeds)));
        if (arrays.size() > 1) {
            arrays.remove(0);
        }
        for (int i = 0; i < localizations.languages.size() && i < arrays.size(); i++) {
            int id = res.getIdentifier(arrays.get(i), "array", context.getPackageName());
            if (id == 0) {
                continue;
            }
            String[] entries = res.getStringArray(id);
            List<String> keys = new ArrayList<>();
            for (int j = 0; j < entries.length - 2; j += 3) {
                keys.add(entries[j]);
            }
            groups.add(localizations.languages.get(i));
            allFeeds.add(keys);
            shownFeeds.add(new ArrayList<>(keys));
        }
    }

    public void filter(String query) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < allFeeds.size(); i++) {
            shownFeeds.get(i).clear();
            for (String key : allFeeds.get(i)) {
                String[] info = localizations.feedInfo.get(key);
                if (key.toLowerCase(Locale.ROOT).contains(q) || (info != null && info[0].toLowerCase(Locale.ROOT).contains(q))) {
                    shownFeeds.get(i).add(key);
                }
            }
        }
        notifyDataSetChanged();
    }

    private boolean isEnabled(String key) {
        String enabled = AdsConfigManager.getInstance().getPreferences(context).getString("EnabledFEEDS", "");
        return Arrays.asList(enabled.split(",")).contains(key);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int group) {
        return shownFeeds.get(group).size();
    }

    @Override
    public Object getGroup(int group) {
        return groups.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
        return shownFeeds.get(group).get(child);
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        return child;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        view.setText(groups.get(group));
        return view;
    }

    @Override
    public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
        final CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        final String key = shownFeeds.get(group).get(child);
        String[] info = localizations.feedInfo.get(key);
        view.setText(info == null ? key : key + " - " + info[0]);
        view.setChecked(isEnabled(key));
        view.setOnClickListener(v -> {
            SharedPreferences settings = AdsConfigManager.getInstance().getPreferences(context);
            if (isEnabled(key)) {
                FeedLocalizations.removeFeed(context, key);
            } else {
                FeedLocalizations.enableFeed(context, settings, key);
            }
            view.setChecked(isEnabled(key));
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }
}
