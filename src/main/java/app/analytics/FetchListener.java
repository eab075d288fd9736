/*
 * Handles the first fetchAndActivate result in the remote config chain started by
 * AppServices.initRemoteConfig. It measures the time since the shared startDate and stops the
 * startup trace whatever the outcome. On success it cancels the pending timeout, passes the config
 * to AdsConfigManager, schedules a token check, loads the blacklist and logs a one-time
 * initial_start event. On failure it resets the settings to library defaults and hands off to
 * RetryListener, leaving the timeout pending.
 */
package app.analytics;

import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.config.AdsConfigManager;
import app.feeds2.LogUtil;
import app.notification.NotificationHelper;

class FetchListener implements OnCompleteListener {

    final DefaultsListener defaultsListener;
    /**
     * This is the Handler DefaultsListener used to post the timeout, and removeCallbacks only
     * cancels runnables posted through it.
     */
    final Handler handler;

    FetchListener(DefaultsListener defaultsListener, Handler handler) {
        this.defaultsListener = defaultsListener;
        this.handler = handler;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        LogUtil.logDebugTimed("RemoteConfig", "FetchAndActivate Done " + task.toString());
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // For example, a startDate at t=0 and completion at t=1500 ms gives 1500, logged as 1.5
        // seconds.
        long fetchTime = new Date().getTime() - defaultsListener.loader.startDate.getTime();
        AppServices.stopConfigTrace();
        LogUtil.forceLogDebugTimed("RemoteConfig", "Received. Took " + fetchTime / 1000f + " seconds");
        AdsConfigManager cm = AdsConfigManager.getInstance();
        try {
            if (task.isSuccessful()) { //Succesfully fetched
                handler.removeCallbacks(defaultsListener.loader.timeoutTask);
                LogUtil.forceLogDebugTimed("RemoteConfig", "FetchAndActivate completed, updated: " + task.getResult());
                crashlytics.log("WARN: RemoteConfigFetchAndActivate completed, updated: " + task.getResult());
                cm.fetchRemoteConfig(defaultsListener.loader.app.getApplicationContext());
                cm.notifyConfigReceived(fetchTime);
                //Schedule a background token check after the config is received
                NotificationHelper.scheduleTokenCheck(defaultsListener.loader.app.getApplicationContext());

                this.defaultsListener.loader.app.loadBlacklist();

                SharedPreferences sharedPref = AdsConfigManager.getInstance().getPreferences(defaultsListener.loader.app);
                // Send the initial start event only once
                if (!sharedPref.getBoolean("initial_start_event_sent", false)) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("fetch_time", fetchTime);
                        AppServices.logRemoteEvent(defaultsListener.loader.app.getApplicationContext(), "initial_start", jo);
                        sharedPref.edit().putBoolean("initial_start_event_sent", true).apply();
                    } catch (NullPointerException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtil.forceLogDebugTimed("RemoteConfig", "FetchAndActivate completed task not successful");
                crashlytics.log("WARN: RemoteConfigFetchAndActivate completed task not succesful");
                // Replacing the settings with a bare builder drops the 2-second timeout and
                // one-hour interval set in initRemoteConfig, so the retry runs with the library's
                // default settings.
                defaultsListener.loader.appServices.remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().build())
                        .addOnCompleteListener(new RetryListener(this, cm));
            }
        } catch (Throwable t) {
            LogUtil.forceLogDebugThrowable("RemoteConfig", "Exception caught", t);
            crashlytics.log("RemoteConfig crashed ");
            crashlytics.log(t.getMessage() != null ? t.getMessage() : "Null message");
        }
    }
}
