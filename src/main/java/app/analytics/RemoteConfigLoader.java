/*
 * Carries the state the whole remote config listener chain shares: AppServices, the application,
 * the timeout runnable and the start time. Once settings are applied, it loads in-app defaults
 * from the remote_config_defaults XML before DefaultsListener takes over.
 */
package app.analytics;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.lannorio.newsengine.CrashWrapperApp;
import it.lannorio.newsengine.R;

import java.util.Date;

import app.feeds2.LogUtil;

class RemoteConfigLoader implements OnCompleteListener {

    final AppServices appServices;
    final CrashWrapperApp app;
    final Runnable timeoutTask;
    final Date startDate;

    RemoteConfigLoader(AppServices appServices, CrashWrapperApp app, Runnable timeoutTask, Date startDate) {
        this.appServices = appServices;
        this.app = app;
        this.timeoutTask = timeoutTask;
        this.startDate = startDate;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        // Runs whether or not the settings task succeeded.
        LogUtil.logDebugTimed("RemoteConfig", "SetConfig Done " + task.toString());
        // Set default values from XML
        appServices.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                .addOnCompleteListener(new DefaultsListener(this));
    }
}
