/*
 * Runs after the XML defaults are applied: it arms the remote config timeout on a main-looper
 * Handler and starts the first fetchAndActivate. It passes that Handler to FetchListener so the
 * same runnable can be cancelled.
 */
package app.analytics;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.lannorio.newsengine.R;

import app.feeds2.LogUtil;

class DefaultsListener implements OnCompleteListener {

    final RemoteConfigLoader loader;

    DefaultsListener(RemoteConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        LogUtil.logDebugTimed("RemoteConfig", "SetDefaults Done " + task.toString());
        final Handler handler = new Handler(loader.app.getMainLooper());
        // The delay, in milliseconds, comes from the RemoteConfigLoadingTimeout integer resource.
        handler.postDelayed(loader.timeoutTask, loader.app.getResources().getInteger(R.integer.RemoteConfigLoadingTimeout));
        loader.appServices.remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(new FetchListener(this, handler));
    }
}
