package it.lannorio.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import app.analytics.AppServices;

/**
 * Receives SHARE_ACTION, sent when the user picks an app in a share or mail chooser, and logs its
 * eventName.
 */
public class ShareActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String eventName = intent.getStringExtra("eventName");
        if (eventName != null) {
            AppServices.logRemoteEvent(context, eventName, new JSONObject());
        }
    }
}
