/*
 * Records that a notification was dismissed. It copies item_id, item_brand and item_name from the
 * job input into an analytics bundle. It sends a dated "ncancel" event and a "My_Notif_Cancel"
 * event, and in test mode also tracks a small JSON event. The job always returns success, so it
 * never retries.
 */
package it.lannorio.jobs;

import app.analytics.AppServices;
import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCancelWorker extends Worker {
    public NotificationCancelWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Data data = getInputData();
        String link = data.getString("item_id");
        String certificate  = data.getString("item_brand");
        String notificationText = data.getString("item_name");
        // Only non-null inputs go into the bundle, so an absent key leaves no entry instead of a
        // null value.
        Bundle analyticsParams = new Bundle();

        if (link != null) {
            analyticsParams.putString("item_id", link);
        }
        if (certificate != null) {
            analyticsParams.putString("item_brand", certificate);
        }
        if (notificationText != null) {
            analyticsParams.putString("item_name", notificationText);
        }

        // Unlike the bundle, this call gets the raw values, which are null when their input keys
        // are missing.
        AppUtils.sendAnalyticsEventWithDate(getApplicationContext(), "ncancel",
                link, null, null, certificate, null, notificationText, null);
        AppServices.getInstance(getApplicationContext()).logEvent(getApplicationContext(),"My_Notif_Cancel",analyticsParams);

        if(AppServices.isTestMode()) {
            JSONObject json = new JSONObject();
            // A JSONException or NullPointerException from building or tracking the test event is
            // printed and swallowed, so the job result is unaffected.
            try {
                if(link != null)
                    json.put("link", link);
                if(notificationText != null)
                    json.put("notificaiton", notificationText);
                AppServices.trackEvent("pn_notif_cancel",json,true);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        }

        LogUtil.logDebugTimed("ACMENEWS", "Notif cancel" + analyticsParams.toString());

        return ListenableWorker.Result.success();
    }

}
