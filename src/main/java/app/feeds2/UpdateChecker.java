/*
 * Checks, no more than once per 48 hours, whether a newer version code is published on an update
 * server, and offers to open the store listing if so. checkForUpdate reads a timestamp kept in
 * memory and in AdsConfigManager's preferences and decides whether to start a FetchVersionThread.
 * That thread downloads the version number, compares it with the installed versionCode and posts
 * the dialog Runnable through the handler. detach clears the handler and attach recreates it, so a
 * fetch that finishes while detached shows nothing.
 */
package app.feeds2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import app.config.AdsConfigManager;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

public class UpdateChecker
{

    /**
     * Serves as the dialog's context and as the source of the package name, package manager and
     * preferences; the fetch thread reads it too.
     */
    LannorioRssReaderActivity activity;

    /**
     * new Handler() binds to the looper of the creating thread, so the constructor and attach must
     * run on a thread with a looper for the dialog to appear. The fetch thread posts only while
     * this is non-null.
     */
    private Handler handler;
    /**
     * Shared between the calling thread and the fetch thread; 0 means not yet loaded from
     * preferences.
     */
    private long lastCheckTime;
    private Thread updateThread;

    private Runnable showUpdateDialog = new Runnable()
    {
        public void run()
        {
            // Built when the Runnable runs on the handler's thread. The positive button tries the
            // store app and then the store web page; the negative button just lets the dialog
            // close.
            new AlertDialog.Builder(activity).setIcon(R.mipmap.ic_launcher).setTitle(
                    activity.getString(R.string.UpdateCheckTitle)).setMessage(
                    activity.getString(R.string.UpdateCheckText,
                            activity.getString(R.string.app_name))).setPositiveButton(
                    activity.getString(R.string.UpdateCheckYes),
                    new android.content.DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "market://details?id=" + activity.getPackageName()));
                            try
                            {
                                activity.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id="
                                                + activity.getPackageName()));
                                activity.startActivity(intentWeb);
                            }

                        }
                    }).setNegativeButton(activity.getString(R.string.UpdateCheckNo),
                    new android.content.DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // buttonNothing
                        }

                    }).show();
        }
    };

    /**
     * After detach a finished fetch posts nothing, and a dialog already posted for an activity
     * that is finishing is dropped, so no dialog opens for an activity that is going away.
     */
    public void detach()
    {
        if (handler != null && activity.isFinishing())
            handler.removeCallbacks(showUpdateDialog);
        handler = null;
    }

    public void attach()
    {
        // An existing handler is kept, so calling attach twice leaves the same one in place.
        if (handler == null)
            handler = new Handler();
    }

    public UpdateChecker(LannorioRssReaderActivity activity)
    {
        this.activity = activity;
        handler = new Handler();
        lastCheckTime = 0;
    }

    public void checkForUpdate()
    {

        SharedPreferences settings = AdsConfigManager.getInstance().getPreferences(activity);

        // Loaded once per instance; a stored 0, meaning never checked, lets the first check start
        // right away.
        if (lastCheckTime == 0)
            lastCheckTime = settings.getLong("lastUpdateTime", 0);

        // 1000 × 3600 × 48 = 172,800,000 ms, which fits in an int. The previous thread must also
        // be absent or finished, so only one fetch runs at a time.
        if ((lastCheckTime + 1000 * 3600 * 48 < System.currentTimeMillis()) && (updateThread == null || !updateThread.isAlive()))
        {
            LogUtil.logDebugTimed("UPDATE", "LAUNCH UPDATE");
            // The time is saved before the fetch starts, so a failed fetch still holds off the
            // next attempt for 48 hours.
            lastCheckTime = System.currentTimeMillis();

            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("lastUpdateTime", lastCheckTime);
            editor.commit();
            updateThread = new FetchVersionThread();
            updateThread.start();
        }
        else
        {
            LogUtil.logDebugTimed("UPDATE", "LAUNCH UPDATE non necessario");
        }
    }

    private class FetchVersionThread extends Thread
    {
        public void run()
        {
            try
            {
                LogUtil.logDebugTimed("UPDATE", "LAUNCH UPDATE fetching version");
                String versStr = AppUtils.downloadUrlDefault(
                        activity.getApplicationContext(),
                        "http://updates.example/appver?appname="
                                + activity.getPackageName() + "&api="
                                + String.valueOf(Build.VERSION.SDK_INT));

                PackageManager pm = activity.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
                int appVersion = pi.versionCode;
                // A non-numeric reply throws here and is swallowed below; the timestamp saved
                // before the thread started stays in place.
                int newVersion = Integer.valueOf(versStr);

                // No dialog appears unless the server version is strictly greater, and none after
                // detach has cleared the handler.
                if (newVersion > appVersion && handler != null)
                {
                    handler.post(showUpdateDialog);
                }
                // Rewritten with the completion time, so the next 48-hour window counts from when
                // the fetch finished.
                lastCheckTime = System.currentTimeMillis();
                SharedPreferences.Editor editor = AdsConfigManager.getInstance().getPreferences(activity).edit();
                editor.putLong("lastUpdateTime", lastCheckTime);
                editor.commit();
            }
            catch (Exception e)
            {
            }
        }
    }

}
