/*
 * Backs a drag-and-sort list of news feed keys that are stored in shared preferences. The
 * constructor fills feedOrder with the ordered keys and descriptions with the text for each key.
 * It reads them from a comma-separated preference, or in feed-table mode from string-array
 * resources that loadFeedsInfo picks by language and merges with stored settings. DragSortListView
 * calls drop to rearrange feedOrder in memory, and saveFeedOrder writes the current order back
 * under prefKey. Each row's remove button saves the order, deletes the feed through
 * FeedLocalizations.removeFeed and reloads the rows from what that call returns.
 */
package app.alsavio;

import app.config.AdsConfigManager;
import app.feeds2.AppUtils;
import app.feeds2.FeedLocaleResolver;
import app.feeds2.LogUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.lannorio.newsengine.DragSortListView;
import it.lannorio.newsengine.R;

import java.util.HashMap;

public class AlsaVioAdapter extends BaseAdapter  implements DragSortListView.DropListener, DragSortListView.RemoveListener, View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Chooses where rows come from: when true, from feedTable as filled by loadFeedsInfo; when
     * false, from the EnabledFEEDS preference. It starts false.
     */
    private boolean useFeedTable = false;
    /**
     * Flat resource array holding three entries per feed, with the feed key at each index
     * divisible by three and its description right after it; a 9-entry table holds 3 feeds.
     */
    private String[] feedTable;
    private SharedPreferences preferences;
    /**
     * When false, the per-row remove button is hidden; it is set from
     * FeedLocalizations.multiLanguage, or in table mode when more than one language value is
     * configured.
     */
    private boolean showRemoveButtons = false;
    /**
     * Maps a feed key to the text shown under its name; a key with no entry gets a null
     * description.
     */
    HashMap descriptions;
    /**
     * Current on-screen order of feed keys; drop rearranges it in place, and it only reaches
     * preferences through saveFeedOrder.
     */
    String[] feedOrder;
    /**
     * Preference name the order is saved under: EnabledFEEDS outside table mode, otherwise a
     * locale key prefix or the raw multi-language Language value.
     */
    private String prefKey;
    @Override
    public void drop(int from, int to)
    {
        // Moving down shifts the entries between from and to one slot up, then puts the moved key
        // at to; for [A,B,C,D], drop(0,2) gives [B,C,A,D].
        if (from < to)
        {
            String tmp = feedOrder[from];
            for (int i = from; i < to; i++)
            {
                feedOrder[i] = feedOrder[i + 1];
            }
            feedOrder[to] = tmp;
            notifyDataSetChanged();
        }
        else if (to < from)
        {
            String tmp = feedOrder[from];
            // Moving up walks backward so each entry is copied before it is overwritten; drop(3,1)
            // on [A,B,C,D] gives [A,D,B,C]. Equal positions change nothing and skip the refresh.
            for (int i = from - 1; i >= to; i--)
            {
                feedOrder[i + 1] = feedOrder[i];
            }
            feedOrder[to] = tmp;
            notifyDataSetChanged();
        }
    }
    
	/**
	 * Reads preferences once, when the adapter is built; an empty stored order leaves feedOrder
	 * null, which getCount reports as zero rows.
	 */
	public AlsaVioAdapter(Context context) {        
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = AdsConfigManager.getInstance().getPreferences(context);
        LogUtil.logDebugTimed("preferences", "AlsaVioAdapter constructor");
        descriptions = new HashMap();
        if (useFeedTable) {
            // loadFeedsInfo must run first because it fills feedTable and prefKey, and the sizing
            // and preference read below depend on both.
            loadFeedsInfo();
        
            // One slot per three-entry group, so a 9-entry table gives 3 slots.
            feedOrder = new String[feedTable.length/3];
            for (int i=0; i< feedTable.length; i+=3) {
                descriptions.put(feedTable[i], feedTable[i+1]);
            }

            String feedKeysString = null;
            feedKeysString = preferences.getString(prefKey, null);
            String[] feedKeys = null;

            // if the string was found but the number of feeds enabled is greater than the number of feeds
            // we reset the preference
            if (feedKeysString == null || ((feedKeys = feedKeysString.split(",")).length > feedTable.length/3)) {
                // Rebuilds the default order from every key in the table, so keys a, b, c become
                // a,b,c, and stores it so that the next run reads it back.
                feedKeysString = feedTable[0];
                for (int i=3; i< feedTable.length; i+=3) {
                    feedKeysString = feedKeysString + "," + feedTable[i];
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(prefKey, feedKeysString);
                editor.commit();
            }
            // Split again here because the split inside the condition does not run when the stored
            // string was null.
            feedKeys = feedKeysString.split(",");

            int i = 0;
            for (String  feedKey: feedKeys) {
                // Copies keys by position; when fewer keys are stored than there are slots, the
                // remaining slots stay null.
                feedOrder[i] = feedKey;
                i++;
            }

        } else {

            FeedLocalizations fl = new FeedLocalizations(context);
			// Outside table mode the order lives under EnabledFEEDS, the same key that
			// FeedLocalizations.removeFeed rewrites.
			prefKey = "EnabledFEEDS";
			showRemoveButtons = fl.multiLanguage;
            String feedKeysString = null;
			feedKeysString = preferences.getString("EnabledFEEDS", "");
			if (feedKeysString != null && !"".equals(feedKeysString)) {
				String[] feedKeys = feedKeysString.split(",");
				// The split array itself becomes the order, so its length sets the row count.
				feedOrder = feedKeys;
				if (fl.feedInfo != null) {
					for (String  feedKey: feedKeys) {
						if (feedKey != null) {
							// feedInfo holds the two fields that follow each key, and the first of
							// them becomes the description; keys missing from the localization
							// tables get no description.
							String[] info = fl.feedInfo.get(feedKey);
							LogUtil.logDebugTimed("Settings", "f: " + feedKey);
							if (info != null && info.length > 0) {
								LogUtil.logDebugTimed("Settings", "f: " +fl.feedInfo.get(feedKey)[0]);
								descriptions.put(feedKey, fl.feedInfo.get(feedKey)[0]);			
							}
						}
					}
				}				
            }
        }
    }

    /**
     * A feed counts as enabled only if its boolean is stored as true. A missing key counts as
     * disabled, and a null feedOrder (no EnabledFEEDS) holds no feed.
     */
    public boolean hasEnabledFeed() {

        SharedPreferences settings = AdsConfigManager.getInstance().getPreferences(context);

        if (useFeedTable) {
             for (int i = 0; i < feedTable.length; i+=3) {
                if (settings.getBoolean(feedTable[i], false)) {
                    return true;
                }
            }
            return false;
        } else {
            for (int i = 0; feedOrder != null && i < feedOrder.length; i++) {
                if (settings.getBoolean(feedOrder[i], false)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets feedTable and prefKey for table mode and writes defaults into preferences; every key it
     * adds to an order string is also stored as a true boolean. If the supportedLanguagesValues
     * array is not found (identifier 0) or is empty, it changes nothing and feedTable stays null.
     */
    void loadFeedsInfo() {

        // the default feeds depend on the app language settings
                
        int resId = context.getResources().getIdentifier("supportedLanguagesValues", "array", context.getPackageName());
        SharedPreferences settings = AdsConfigManager.getInstance().getPreferences(context);

        LogUtil.logDebugTimed("preferences", "getFeedsInfo");
        if (resId != 0) {
            String[] languages = context.getResources().getStringArray(resId);

            LogUtil.logDebugTimed("preferences", "getFeedsInfo " + languages.length);
            if (languages.length > 0) {

                if (languages.length > 1) {
                    // When there is a choice of languages, feeds can be removed per row.
                    showRemoveButtons = true;
                }

                SharedPreferences.Editor editor;
                String localizations = settings.getString("Language", "");

                LogUtil.logDebugTimed("Pref Settings language", localizations);

                // get the default feeds for this language, falling back to the unlocalized set if none is found
                String[] selectedLanguages = localizations.split(";");
                // Array name used when the resolver finds no match for a language; in the merged
                // path it also carries over from the previous language.
                String feedsArrayName = "feedsInfo_no_loc";
                // Language holds the selected languages joined by semicolons; one value takes the
                // single-locale path, and two or more take the merged path below.
                if (selectedLanguages.length < 2) {
                    String feedsKey = "RSSFEEDS";
                    FeedLocaleResolver.FeedLocaleInfo info = FeedLocaleResolver.selectFeedForLocale(context, selectedLanguages[0]);
                    if (info != null) {
                        feedsArrayName = info.feedsArrayName;
                        feedsKey = info.feedKeyPrefix;
                    }

                    context.getResources().getStringArray(R.array.supportedLocalizationsFeeds); // get from config the list of supported localizations

                    // The order for a single language is stored under that locale's key prefix, or
                    // under RSSFEEDS if nothing resolves.
                    prefKey = feedsKey;
                    int a_res = context.getResources().getIdentifier(feedsArrayName, "array", context.getPackageName());
                    feedTable = context.getResources().getStringArray(a_res);


                    String feedKeysString = settings.getString(feedsKey, null);
                    editor = settings.edit();
                    // if no feed order is stored yet, we set the preference and exit
                    if (feedKeysString == null) {
                        feedKeysString = feedTable[0];
                        editor.putBoolean(feedTable[0], true);
                        for (int i = 3; i < feedTable.length; i+=3) {
                            feedKeysString = feedKeysString + "," + feedTable[i];
                            editor.putBoolean(feedTable[i], true);
                        }
                        editor.putString(feedsKey, feedKeysString);
                        editor.commit();
                        // Returning here skips the missing-key scan, which would find nothing
                        // because every key was just written.
                        return;
                    }

                    for (int i=0; i< feedTable.length; i+=3) {
                        // contains checks the feed's boolean, not the order string, so a key that
                        // already has a boolean, true or false, is not appended again.
                        if (!settings.contains(feedTable[i])) {
                            // if a default item is missing, add it enabled
                            feedKeysString = feedKeysString + "," + feedTable[i];
                            editor.putBoolean(feedTable[i], true);
                            editor.putString(feedsKey, feedKeysString);
                            editor.commit();
                        }
                    }
                } else {
                    // With several languages the whole Language value, such as en;it, is the
                    // preference name, so each distinct combination keeps its own order.
                    prefKey = localizations;
                    String feedKeysString = settings.getString(localizations, null);
                    editor = settings.edit();
                    if (feedKeysString == null) {
                        // there isn't any preference with feedkeys with the selected locales
                        feedKeysString = "";
                        // Each language's keys are appended in the order the languages appear, and
                        // its array is concatenated onto feedTable, which ends up holding the
                        // groups of every selected language.
                        for (String feedsKey: selectedLanguages) {
                            LogUtil.logDebugTimed("PrefsMulti", "lang: " + feedsKey);
                            FeedLocaleResolver.FeedLocaleInfo info = FeedLocaleResolver.selectFeedForLocale(context, feedsKey);
                            if (info != null) {
                                feedsArrayName = info.feedsArrayName;
                            }
                            String[] feeds;
                            int a_res = context.getResources().getIdentifier(feedsArrayName, "array", context.getPackageName());
                            feeds = context.getResources().getStringArray(a_res);
                            if ("".equals(feedKeysString)) {
                                feedKeysString = feeds[0];
                            } else  {
                                // there were a default feed enabled so we add to a list
                                feedKeysString = feedKeysString + "," + feeds[0];
                            }
                            editor.putBoolean(feeds[0], true);
                            for (int i = 3; i < feeds.length; i+=3) {
                                feedKeysString = feedKeysString + "," + feeds[i];
                                editor.putBoolean(feeds[i], true);
                            }
                            if (feedTable == null) {
                                feedTable = feeds;
                            } else {
                                feedTable = (String[]) AppUtils.concatArrays(feedTable, feeds);
                            }
                        }

                        // A single commit covers the defaults of all languages in this branch.
                        editor.putString(prefKey, feedKeysString);
                        LogUtil.logDebugTimed("FASTNEWS", "feedKeys not null " + feedKeysString);
                        editor.commit();
                    } else {
                        // there was a feedkeys
                        for (String feedsKey: selectedLanguages) {
                            FeedLocaleResolver.FeedLocaleInfo info = FeedLocaleResolver.selectFeedForLocale(context, feedsKey);
                            if (info != null) {
                                feedsArrayName = info.feedsArrayName;
                            }
                            String[] feeds;
                            int a_res = context.getResources().getIdentifier(feedsArrayName, "array", context.getPackageName());
                            feeds = context.getResources().getStringArray(a_res);

                            // Applies the same missing-boolean rule as the single-locale path to
                            // each language's array.
                            for (int i = 0; i < feeds.length; i+=3) {
                                if (!settings.contains(feeds[i])) {
                                    // and it is not contained, then put it in the list, enabled
                                    feedKeysString = feedKeysString + "," + feeds[i];
                                    editor.putBoolean(feeds[i], true);
                                    editor.putString(prefKey, feedKeysString);
                                    editor.commit();

                                }
                            }
                            if (feedTable == null) {
                                feedTable = feeds;
                            } else {
                                feedTable = (String[]) AppUtils.concatArrays(feedTable, feeds);
                            }
                        }
                    }
                }
            } // if languages > 0
        }
    }


    /**
     * Joins feedOrder with commas, so [B,C,A] becomes B,C,A, and commits it synchronously under
     * prefKey; feedOrder must hold at least one key because its first entry starts the string.
     */
    public void saveFeedOrder() {
        SharedPreferences.Editor ed = preferences.edit();
        String s = feedOrder[0];
        for (int j = 1; j < feedOrder.length; j++)
        {
            s = s + "," + feedOrder[j];
        }
        ed.putString(prefKey, s);
        ed.commit();
        LogUtil.logDebugTimed("Feed Settings","saveFeedsOrder " + prefKey + ": " + s);
    }

    @Override
    public int getCount() {
        // In table mode there is one row per three-entry group; otherwise there is one row per
        // stored key.
        if (useFeedTable ) {
            if (feedTable == null) {
                return 0;
            }
                return feedTable.length/3;
        } else {
            if (feedOrder == null) {
                return 0;
            }
                return feedOrder.length;        
        }
    }

    @Override
    public Object getItem(int i) {
        if (useFeedTable) {
            if (feedTable == null) {
                return null;
            } else {
                // Row i maps to the key that starts group i, so row 2 reads entry 6.
                return feedTable[i*3];
            }

        } else {
            if (feedOrder == null) {
                return null;
            } else {
                return feedOrder[i];
            }
        }
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so a row's id changes when it is dragged.
        return i;
    }

    /**
     * Caches a row's views together with the key they were bound for, and is kept as the row
     * view's tag.
     */
    public static class ViewHolder {
        TextView nameView;
        TextView descriptionView;
        View dragHandle;
        String feedKey;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.alsavio_list_item, null);
        }
        
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        
        // check if the order in the list changed: in this case we need to update the viewHolder items
        
        if (viewHolder == null || viewHolder.feedKey == null || !viewHolder.feedKey.equals(feedOrder[position])) {
            // A recycled row that was built for a different key gets a fresh holder, so the cached
            // views and the key match this position.
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) v.findViewById(R.id.feedName);
            viewHolder.descriptionView = (TextView)v.findViewById(R.id.feedDescription);
            viewHolder.dragHandle = v.findViewById(R.id.drag);
            viewHolder.feedKey = feedOrder[position];
            v.setTag(viewHolder);
        }
 
        viewHolder.nameView.setText(feedOrder[position]);
        viewHolder.descriptionView.setText((CharSequence) descriptions.get(feedOrder[position]));
        // Tapping the handle instead of dragging it reaches onClick below, which shows a hint
        // toast.
        viewHolder.dragHandle.setOnClickListener(this);
        
        // Captured as final so that the dialog callbacks remove the key this row showed when it
        // was bound.
        final String feedKey = feedOrder[position];
        ImageButton b = (ImageButton) v.findViewById(R.id.removeFeedItem);
        if (!showRemoveButtons) {
            b.setVisibility(View.GONE);
        } else {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.SettingsRemoveFeed)
                    .setMessage(String.format(context.getResources().getString(R.string.SettingsRemoveFeedMessage), feedKey))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving first writes any dragged order to prefKey; outside table mode
                            // that is EnabledFEEDS, which removeFeed then reads, so the removal
                            // keeps the new order.
                            saveFeedOrder();
                            // removeFeed drops the key from EnabledFEEDS, deletes its boolean and
                            // returns the remaining keys; when no key remains it returns null and
                            // feedOrder is left as it was.
                            String newString = FeedLocalizations.removeFeed(context, feedKey);
                            if (newString != null) {
                                feedOrder = newString.split(",");
                                notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();

                }
            });
        }
        return v;
    }

	@Override
    public void onClick(View v)
    {
        // Only the drag handle registers this listener, so the id check filters out any other
        // view.
        if (v.getId() == R.id.drag)
        {
			Toast.makeText(context, R.string.toast_drag_icon_to_change_order, Toast.LENGTH_SHORT).show();
        }
    }
    
    
    @Override
    public void remove(int which){
        // feeds are removed through the remove button, not through this listener
        if (which >= 0 && feedOrder.length > 0){
        }
    }

}
