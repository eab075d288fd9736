package app.alsavio;

import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import it.lannorio.newsengine.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Loads feed keys and info from resources. Each localization names a string array laid out in
 * groups of three: a feed key, then two info fields.
 */
public class FeedLocalizations {
    private Context context;
    public ArrayList feedIds;
    public HashMap<String, String[]> feedInfo;
    public ArrayList<String> languages;
	public boolean multiLanguage;
	
    public FeedLocalizations(Context c) {

        context = c;
		feedIds = new ArrayList();
        feedInfo = new HashMap<>();
		Resources res = context.getResources();
        languages = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.supportedLanguages)));
        ArrayList<String> list =  new ArrayList(Arrays.asList(res.getStringArray(R.array.supportedLocalizationsFeeds)));
		// multiLanguage is decided by the feeds list before its default entry is dropped, not by
		// the languages list.
		if (list.size() > 1) {
			// more than one feed localization is available
			multiLanguage = true;
		} else
			multiLanguage = false;

		// remove the default entry if more than one language supported
		if (languages.size() > 1) {
			// Entry 0 of both arrays is the default. Dropping it from both keeps index i of
			// languages paired with index i of list. The loop below reads list by the languages
			// index, so list needs at least as many entries.
			languages.remove(0);
			list.remove(0);
		}
		
		// map each feed id to the two info fields that follow it
        String p;
        String[] q;
        for (int i = 0; i < languages.size(); i++) {
            p = list.get(i);
            // getIdentifier returns 0 when no array has that name, and such a localization is
            // skipped.
            int a_res = res.getIdentifier(p, "array", context.getPackageName());
            if (a_res != 0) {
                q = res.getStringArray(a_res);
                // The bound j < length - 2 keeps q[j+2] in range, so an incomplete trailing group
                // is ignored. For example, 7 entries give groups at 0 and 3, and entry 6 is
                // dropped. A duplicate key is added to feedIds twice, and feedInfo keeps its last
                // info.
                for (int j = 0; j < q.length - 2; j += 3) {
                    feedIds.add(q[j]);
                    String[] info = {q[j+1], q[j+2]};
                    feedInfo.put(q[j], info);
                }
            }
        }
        
    }
    
    // remove a feed and then return the feed order left (that is saved)
    public static String removeFeed(Context context, String feed) {
        SharedPreferences settings = AdsConfigManager.getInstance().getPreferences(context);
        String feedKeysString = null;
        feedKeysString = settings.getString("EnabledFEEDS", null);
        String newString = null;
        if (feedKeysString != null && feed != null) {
            String[] feedKeys = feedKeysString.split(",");
            for (int i=0; i<feedKeys.length; i++) {
                if (!feed.equals(feedKeys[i])) {
                    if (newString == null) 
                        newString = feedKeys[i];
                    else
                        newString = newString + "," + feedKeys[i];
                }    
            }
            SharedPreferences.Editor ed = settings.edit();
            ed.putString("EnabledFEEDS", newString);
            ed.remove(feed);
            ed.commit();
        }
        return newString;
    }

	
	// enable a feedSetting
    public static void enableFeed(Context context, SharedPreferences settings, String feed) {
        String feedKeysString = null;
        feedKeysString = settings.getString("EnabledFEEDS", null);
        String newString;
        if (feed != null) {
            // With no feed left, EnabledFEEDS is absent and the feed becomes the only one.
            String[] feedKeys = feedKeysString == null ? new String[0] : feedKeysString.split(",");
            boolean exist = false;
            for (int i=0; i<feedKeys.length; i++) {
                if (feed.equals(feedKeys[i])) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                newString = feedKeysString == null ? feed : feedKeysString  + "," + feed;
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("EnabledFEEDS", newString);
				if (!settings.contains(feed)) {
					// the preference does not exist yet, so add it to true
					ed.putBoolean(feed, true);
				}
				ed.commit();
            }
        }
    }
	

    public void resetToDefaults(String lang) {

        Resources res = context.getResources();
        SharedPreferences settings = AdsConfigManager.getInstance().getPreferences(context);
        SharedPreferences.Editor ed = settings.edit();
        String[] feeds = null;
        String[] feedsKey = null;
		String[] answer = null;
		try {
			feeds = res.getStringArray(R.array.supportedLocalizationsFeeds);
		} catch (Resources.NotFoundException ex) {
			// if we do not found the feeds at this point return 
			return;
		}
		try {
			feedsKey = res.getStringArray(R.array.supportedLanguagesValues);
		} catch (Resources.NotFoundException ex) {}
		
		// check if the language is supported
		boolean found = false;
		if (feeds != null && feeds.length > 1) {
			// languages lost its default entry in the constructor when it had several, so index +
			// 1 maps back into the full feeds array.
			int index = languages.indexOf(lang);
			if (index >= 0) {
				index++; // we skip the default feeds
				try {
					answer = res.getStringArray(res.getIdentifier(feeds[index], "array", context.getPackageName()));
					found = true;
					int length = feedsKey.length;
				} catch (Resources.NotFoundException ex) {}
			}
		} 
		if (!found) {
			try {
				answer = res.getStringArray(res.getIdentifier(feeds[0], "array", context.getPackageName()));
			} catch (Resources.NotFoundException ex) {
				return;
			}
		}

		LogUtil.logDebugTimed("ResetToDefaults", lang);

		// answer holds groups of three entries: only the first of each is the feed key
		if (answer != null && answer.length > 1) {
			// remove all possible feeds
			for (Object o : feedIds) {
				String s = (String) o;
				LogUtil.logDebugTimed("ResetToDefaults", "removing " + s);
				ed.remove(s);
			}
			// Removals are committed before the new keys are written, so a key that is also a
			// default ends up true.
			ed.commit();
			// add the new one
			String feedOrder = answer[0];
			ed.putBoolean(answer[0], true);
			// Only every third entry is a key. For example, 9 entries give keys 0, 3 and 6, stored
			// as "k0,k3,k6".
			for (int i = 3; i < answer.length; i+= 3) {
				LogUtil.logDebugTimed("ResetToDefaults", "adding " + answer[i]);
				ed.putBoolean(answer[i], true);
				feedOrder = feedOrder + "," +  answer[i];
			}
			// write the feedOrder in the preference
			ed.putString("EnabledFEEDS", feedOrder);
			ed.commit();
		}
	}

}
