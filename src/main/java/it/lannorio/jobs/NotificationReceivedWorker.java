/*
 * Worker run when a notification arrives. It passes the "TAG" input string to
 * TokenRegistrar.notifyStoredToken and, in test mode, tracks an empty "pn_notif_received" event.
 * It always reports success.
 */
package it.lannorio.jobs;

import app.analytics.AppServices;
import app.notification.TokenRegistrar;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public class NotificationReceivedWorker extends Worker {
    public NotificationReceivedWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // TAG is passed unchecked, so it is null when the input lacks that key.
        TokenRegistrar.notifyStoredToken(getApplicationContext(),
                getInputData().getString("TAG") );
        if(AppServices.isTestMode()) {
            JSONObject json = new JSONObject();
            // Only a NullPointerException is caught and printed here.
            try {
                AppServices.trackEvent("pn_notif_received",json,true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return ListenableWorker.Result.success();
    }
}
