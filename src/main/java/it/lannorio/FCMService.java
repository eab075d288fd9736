/*
 * Turns incoming Firebase Cloud Messaging events into WorkManager jobs. For each message without
 * the "af-uinstall-tracking" data key, it enqueues a NotificationReceivedWorker. It then enqueues
 * a NotificationJob when the data payload is non-empty and either has no "action" or has the
 * action "check_popular_art". Both jobs get the input tag "FCM" and the message's sent time under
 * "TS". A refreshed registration token is passed to CheckAndRegisterTokenWorker under the "token"
 * key. The callbacks only schedule and log, and the work itself runs in the workers.
 */
package it.lannorio;

import app.feeds2.LogUtil;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.lannorio.jobs.CheckAndRegisterTokenWorker;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.jobs.NotificationReceivedWorker;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     * Makes a job to handle the message via NotificationJob
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages carrying this key stop here: no worker is enqueued and nothing is logged.
        if (data.containsKey("af-uinstall-tracking")){
            return;
        }
        // One timestamp is read once and given to every job built for this message, so the
        // received worker and the notification job see the same "TS".
        long messageSentTime = remoteMessage.getSentTime();
        OneTimeWorkRequest push = new OneTimeWorkRequest.Builder(NotificationReceivedWorker.class)
                .setInputData(new Data.Builder().putString("TAG", "FCM").putLong("TS", messageSentTime).build())
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(push);
        LogUtil.logDebugTimed("FCMService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> dataPayload = remoteMessage.getData();
            LogUtil.logDebugTimed("FCMService", "Message data payload: " + dataPayload.toString());
            // Example: {"action":"check_popular_art"} enqueues a NotificationJob,
            // {"action":"other"} enqueues nothing more, and {"id":"7"}, which has no "action",
            // enqueues one as well.
            if(dataPayload.containsKey("action")) {
                if ("check_popular_art".equals(dataPayload.get("action"))) {
                    // We have a job to check popular art.
                    OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(NotificationJob.class)
                            .setInputData(new Data.Builder().putString("TAG", "FCM").putLong("TS", messageSentTime).build())
                            .build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(job);
                }
            }else{
                OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(NotificationJob.class)
                        .setInputData(new Data.Builder().putString("TAG", "FCM").putLong("TS", messageSentTime).build())
                        .build();
                WorkManager.getInstance(getApplicationContext()).enqueue(job);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogUtil.logDebugTimed("FCMService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called if the FCM registration token is updated; schedules the token check and registration.
     */
    @Override
    public void onNewToken(String token) {
        // Uses the forced variant of the debug log for the token, unlike the other log calls here.
        LogUtil.forceLogDebugTimed("FCMService", "Refreshed token: " + token);
        OneTimeWorkRequest push= new OneTimeWorkRequest.Builder(CheckAndRegisterTokenWorker.class)
                .setInputData(new Data.Builder().putString("token", token).build())
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(push);
    }


}
