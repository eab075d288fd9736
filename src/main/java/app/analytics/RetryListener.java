/*
 * After FetchListener resets the remote config settings following a failed fetch, starts a second
 * fetchAndActivate and hands its result to ActivateListener; configManager is the AdsConfigManager
 * that ActivateListener notifies.
 */
package app.analytics;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.config.AdsConfigManager;

class RetryListener implements OnCompleteListener {

    final FetchListener fetchListener;
    final AdsConfigManager configManager;

    RetryListener(FetchListener fetchListener, AdsConfigManager configManager) {
        this.fetchListener = fetchListener;
        this.configManager = configManager;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        fetchListener.defaultsListener.loader.appServices.remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new ActivateListener(this));
    }
}
