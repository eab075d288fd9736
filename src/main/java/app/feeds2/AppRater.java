/*
 * Tracks launches in the "apprater" preferences file and shows a three-button review dialog once
 * two thresholds are met: a launch count and a number of days since the first launch. Both
 * thresholds come from AppServices.getRemoteLong and default to 10. onAppLaunched stores the
 * package name and counts the launch before it calls showRateDialog, and showRateDialog builds its
 * store URIs from that stored name. The "never" and "rate now" buttons set dontshowagain, after
 * which every onAppLaunched call returns at once without counting. "Later" rolls the counter back
 * to 7, so the prompt returns after a few more launches. The display and each answer are logged as
 * remote events.
 */
package app.feeds2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import app.analytics.AppServices;
import it.lannorio.newsengine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the user for an app review. Call onAppLaunched() on every launch: the
 * dialog is shown once enough launches and days have passed.
 */

public abstract class AppRater
{
    /**
     * Set by onAppLaunched and read by the "rate now" button to build both store URIs; it stays
     * null until onAppLaunched has got past its dontshowagain check.
     */
    private static String packageName;

    /**
     * Shows the rate app dialog.
     * 
     * @param context
     * Context to be used.
     * @param editor
     * SharedPreferences editor of the launch statistics.
     */
    public static void showRateDialog(final Context context,
            final SharedPreferences.Editor editor)
    {
        final Resources resources = context.getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Title and message both take the app name as a format argument, so the RateAppTitle and
        // RateAppText strings need a placeholder for the name to appear.
        builder.setTitle(resources.getString(R.string.RateAppTitle,
                resources.getString(R.string.app_name)));
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so it
        // ends only through one of the three buttons.
        builder.setMessage(resources.getString(R.string.RateAppText,
                resources.getString(R.string.app_name)))
                .setCancelable(false)
                .setNegativeButton(R.string.RateAppNever, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        // Each button opens its own editor on the same preferences file instead of
                        // using the editor passed in, so its write is committed on its own.
                        final SharedPreferences.Editor editor = getPrefs(context).edit();
                        if (editor != null)
                        {
                            // Once dontshowagain is set, onAppLaunched returns before counting, so
                            // launch_count stays at its current value from then on.
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                        JSONObject jsonEventParameters = new JSONObject();
                        // Logging failures are only printed; the dialog is already dismissed, so
                        // they do not change what the user sees.
                        try
                        {
                            jsonEventParameters.put("choice", "no");
                            AppServices.logRemoteEvent(context, "pop_up:rate:responded_no",
                                    jsonEventParameters);
                        }
                        catch (NullPointerException | JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.RateAppLater, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        final SharedPreferences.Editor editor = getPrefs(context).edit();
                        if (editor != null)
                        {
                            // Rolling back to 7 rather than 0 shortens the wait. With the default
                            // threshold of 10, the next three launches raise the count to 8, 9 and
                            // 10, and the third of them shows the dialog again. The days condition
                            // is already met by then, because it is measured from the first-launch
                            // date, which stays unchanged.
                            editor.putLong("launch_count", 7);
                            editor.commit();
                        }
                        dialog.dismiss();
                        JSONObject jsonEventParameters = new JSONObject();
                        try
                        {
                            jsonEventParameters.put("choice", "later");
                            AppServices.logRemoteEvent(context, "pop_up:rate:responded_later",
                                    jsonEventParameters);
                        }
                        catch (NullPointerException | JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                })
                .setPositiveButton(R.string.RateAppNow, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        final SharedPreferences.Editor editor = getPrefs(context).edit();
                        if (editor != null)
                        {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        try
                        {
                            // The store app is tried first; if no activity handles this URI,
                            // ActivityNotFoundException moves on to the fallbacks below.
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + AppRater.packageName));
                            context.startActivity(intent);
                        }
                        catch (final ActivityNotFoundException e)
                        {
                            final String config_app_market_link = resources
                                    .getString(R.string.config_app_market_link);
                            // The configured link is tried only when it is non-empty. When it is
                            // empty nothing opens, but the dialog is still dismissed and the "yes"
                            // answer is still logged.
                            if (config_app_market_link != null && !"".equals(config_app_market_link))
                            {
                                try
                                {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(config_app_market_link));
                                    context.startActivity(intent);
                                }
                                catch (final ActivityNotFoundException e2)
                                {
                                    try
                                    {
                                        // The last resort is the store's web listing; if nothing
                                        // handles that either, the failure is ignored.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("https://play.google.com/store/apps/details?id="
                                                        + AppRater.packageName)));
                                    }
                                    catch (final ActivityNotFoundException e3)
                                    {
                                    }
                                }
                            }
                        }
                        dialog.dismiss();
                        final JSONObject jsonEventParameters = new JSONObject();
                        try
                        {
                            jsonEventParameters.put("choice", "yes");
                            AppServices.logRemoteEvent(context, "pop_up:rate:responded_yes",
                                    jsonEventParameters);
                        }
                        catch (NullPointerException | JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
        // The "shown" event is logged as soon as show() returns, before any answer, so it counts
        // displays rather than responses.
        builder.create().show();
        final JSONObject jsonEventParameters = new JSONObject();
        try
        {
            AppServices.logRemoteEvent(context, "pop_up:rate:shown", jsonEventParameters);
        }
        catch (final NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Call this method on every launch of the main activity: it counts the
     * launches and shows the rate dialog when the thresholds are reached.
     * 
     * @param context
     * Context from which the rate dialog will be started.
     */
    public static void onAppLaunched(final Context context, final String packageName)
    {
        final SharedPreferences prefs = getPrefs(context);

        // Check if we should show or not the alert box
        if (prefs.getBoolean("dontshowagain", false))
        {
            return;
        }

        // The stored name is what the "rate now" button uses; it is written only on launches that
        // get past the opt-out check.
        AppRater.packageName = context.getPackageName();

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The incremented count is only staged here; the commit at the end writes it, after any
        // dialog has been shown.
        editor.putLong("launch_count", launch_count);

        // If first launch, log the date
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means "not yet recorded", so the first counted launch fixes the start of the days
        // window and later launches keep that value.
        if (date_firstLaunch == 0)
        {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        AppServices.getInstance(context);
        // Check threshold to show the dialog
        final long remote_launches_until_prompt = AppServices.getRemoteLong(context,
                "APPRATER_LAUNCHES_UNTIL_PROMPT", 10); // default:10
        final long remote_days_until_prompt = AppServices.getRemoteLong(context,
                "APPRATER_DAYS_UNTIL_PROMPT", 10); // default:10

        // The days test compares the current time with the first launch plus days × 86,400,000 ms;
        // with the default of 10 days that is 864,000,000 ms. Both conditions must hold. Ten
        // launches on day one therefore wait until day 10, and a single launch after 10 days waits
        // for the count to reach the threshold.
        if (launch_count >= remote_launches_until_prompt
                && System.currentTimeMillis() >= date_firstLaunch + (remote_days_until_prompt * 86400000))
        { // 1 day =
            // 86400000ms
            showRateDialog(context, editor);
        }

        // The commit runs even when the dialog is shown, so the launch that shows it is counted
        // too; the buttons write through separate editors.
        editor.commit();
    }

    /**
     * Returns 0 before the first counted launch; after an opt-out it keeps the value reached at
     * that point.
     */
    public static long getLaunchCount(final Context context)
    {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getLong("launch_count", 0);
    }

    /**
     * Every read and write in this class goes through this one private file.
     */
    private static SharedPreferences getPrefs(final Context context)
    {
        return context.getSharedPreferences("apprater",
                Context.MODE_PRIVATE);
    }

}
