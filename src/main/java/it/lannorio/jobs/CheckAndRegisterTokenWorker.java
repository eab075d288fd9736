/*
 * Background job that reads a "token" string from its input data and, when one is present,
 * registers it through NotificationHelper along with the current notification setting.
 */
package it.lannorio.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.notification.NotificationHelper;

public class CheckAndRegisterTokenWorker extends Worker {

    public CheckAndRegisterTokenWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {

        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        String token = getInputData().getString("token");
        // A missing token skips registration but the job still reports success, so WorkManager
        // never retries it.
        if(token != null) {
            NotificationHelper.registerToken(getApplicationContext(), token, NotificationHelper.getNotificationSetting(
                    getApplicationContext()));
        }
        return ListenableWorker.Result.success();
    }
}
