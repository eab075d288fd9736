/*
 * Worker that hands the notification run to NotificationHelper.runJob, using the shared HTTP
 * client from AdsConfigManager and a last-published timestamp. It returns whatever Result that
 * call produces. A static helper registers the "popular_article" notification channel.
 */
package it.lannorio.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.config.AdsConfigManager;
import app.notification.NotificationHelper;

import it.lannorio.newsengine.R;

import java.util.Date;

public class NotificationJob extends Worker {

    private boolean initialized = false;

    public NotificationJob(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);

    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing "TS" reads as 0, and any value of 0 or less becomes the current time in
        // milliseconds, so runJob always gets a positive timestamp.
        long lastPublished = getInputData().getLong("TS",0);
        if(lastPublished <= 0 )
            lastPublished = new Date().getTime();
        return NotificationHelper.runJob(getApplicationContext(),AdsConfigManager.getInstance().getHttpClient(getApplicationContext()),lastPublished);
    }

    /**
     * Builds a high-importance channel with cyan lights and no vibration. NotificationChannel
     * exists only from API 26, so callers must run this only on API 26 or later.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = context.getString(R.string.notification_channel_name);
        String description = context.getString(R.string.notification_channel_description);
        NotificationChannel channel = new NotificationChannel("popular_article", name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.CYAN);
        channel.enableVibration(false);
        // If the system service is null, the channel is quietly left unregistered.
        if(notificationManager != null)
            notificationManager.createNotificationChannel(channel);
    }


}
