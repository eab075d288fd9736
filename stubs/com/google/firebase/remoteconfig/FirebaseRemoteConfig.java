// Stand-in for Firebase Remote Config (Firebase's servers are not reachable). Defaults come from
// the app's XML resource. Remote values are fetched from the URL in the setting
// stub.remoteconfig.url (JVM system property), which answers a JSON object of keys and string
// values; without it a fetch fails as it does offline. Fetching takes at most the configured
// fetch timeout; activated values are kept in the preferences file "remote_config".
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    /**
     * Fetched values stay in memory only, so a restart drops them before activate; Firebase keeps
     * fetched, active and default values on disk.
     */
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Context context;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    private SharedPreferences active() {
        return context.getSharedPreferences("remote_config", 0);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings s) {
        settings = s;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int xmlRes) {
        try (XmlResourceParser p = context.getResources().getXml(xmlRes)) {
            String tag = null, key = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) tag = p.getName();
                else if (e == XmlPullParser.TEXT && "key".equals(tag)) key = p.getText().trim();
                else if (e == XmlPullParser.TEXT && "value".equals(tag)) defaults.put(key, p.getText().trim());
                else if (e == XmlPullParser.END_TAG) tag = null;
            }
            return Tasks.forResult(null);
        } catch (Exception ex) {
            return Tasks.forException(ex);
        }
    }

    /**
     * Each call downloads on a new thread, and the minimum fetch interval is never read, whereas
     * Firebase serves its cache within that interval.
     */
    public Task<Void> fetch() {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                fetched = download();
                done.setResult(null);
            } catch (Exception e) {
                done.setException(e);
            }
        }).start();
        return done.getTask();
    }

    public Task<Boolean> activate() {
        if (fetched == null) return Tasks.forResult(false);
        SharedPreferences.Editor ed = active().edit().clear();
        for (Map.Entry<String, String> en : fetched.entrySet()) ed.putString(en.getKey(), en.getValue());
        ed.commit();
        fetched = null;
        return Tasks.forResult(true);
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(v -> activate());
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String remote = active().getString(key, null);
        if (remote != null) return new FirebaseRemoteConfigValue(remote, VALUE_SOURCE_REMOTE);
        if (defaults.containsKey(key)) return new FirebaseRemoteConfigValue(defaults.get(key), VALUE_SOURCE_DEFAULT);
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    private Map<String, String> download() throws IOException, org.json.JSONException {
        String url = System.getProperty("stub.remoteconfig.url");
        if (url == null) throw new IOException("The client is offline.");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout((int) settings.fetchTimeoutSeconds * 1000);
        c.setReadTimeout((int) settings.fetchTimeoutSeconds * 1000);
        try (InputStream in = c.getInputStream()) {
            JSONObject o = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                values.put(k, o.getString(k));
            }
            return values;
        } finally {
            c.disconnect();
        }
    }
}
