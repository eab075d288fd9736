package it.lannorio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import it.lannorio.jobs.NotificationCancelWorker;

/**
 * Started when the user dismisses a notification: queues NotificationCancelWorker with the
 * article's link, feed and title, then stops.
 */
public class NotificationCancelService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Data data = new Data.Builder()
                    .putString("item_id", intent.getStringExtra("link"))
                    .putString("item_brand", intent.getStringExtra("newsfeed"))
                    .putString("item_name", intent.getStringExtra("title"))
                    .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(
                    new OneTimeWorkRequest.Builder(NotificationCancelWorker.class).setInputData(data).build());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
