/*
 * Finishes the retry path of the remote config chain once the second fetchAndActivate completes.
 * It reaches shared state through the RetryListener, FetchListener, DefaultsListener and
 * RemoteConfigLoader links. It cancels the pending timeout, then runs the same post-config steps
 * as FetchListener's success branch, without checking whether this task succeeded.
 */
package app.analytics;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AdsConfigManager;
import app.notification.NotificationHelper;

class ActivateListener implements OnCompleteListener {

    final RetryListener retryListener;

    ActivateListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        // Measured from the original startDate, so it covers both the first failed attempt and the
        // retry.
        long fetchTime = new Date().getTime() - retryListener.fetchListener.defaultsListener.loader.startDate.getTime();
        retryListener.fetchListener.handler.removeCallbacks(retryListener.fetchListener.defaultsListener.loader
                .timeoutTask);
        AdsConfigManager cm = retryListener.configManager;
        cm.fetchRemoteConfig(retryListener.fetchListener.defaultsListener.loader.app.getApplicationContext());
        cm.notifyConfigReceived(fetchTime);
        //Schedule a background token check after the config is received
        NotificationHelper.scheduleTokenCheck(retryListener.fetchListener.defaultsListener.loader.app.getApplicationContext());
        retryListener.fetchListener.defaultsListener.loader.app.loadBlacklist();
        SharedPreferences sharedPref = AdsConfigManager.getInstance().getPreferences(
                retryListener.fetchListener.defaultsListener.loader.app);
        // Send the initial start event only once
        if (!sharedPref.getBoolean("initial_start_event_sent", false)) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("fetch_time", fetchTime);
                AppServices.logRemoteEvent(retryListener.fetchListener.defaultsListener.loader.app.getApplicationContext(),
                        "initial_start", jo);
                // The flag is written only after the event call returns, so a throw leaves it
                // unset and the event is tried again on a later run.
                sharedPref.edit().putBoolean("initial_start_event_sent", true).apply();
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
