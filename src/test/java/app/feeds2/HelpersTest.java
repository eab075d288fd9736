/*
 * Two Robolectric tests on a plain AppCompatActivity call the helper classes directly, without the
 * test server. The first draws into bitmaps and compares single pixels, so native graphics mode is
 * needed to get real pixel values. It also makes a call through a binder stub and its proxy. The
 * second follows the feedback chooser's result callback into the analytics log. It then drives the
 * rate dialog by editing the apprater preferences and pressing the dialog's buttons.
 */
package app.feeds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.random.ThreadLocalRandomProvider;
import app.referrer.InstallReferrerService;
import it.lannorio.newsengine.R;
import news.feed.CountBadgeDrawable;
import transforms.RoundedCornersTransform;

/**
 * The public helpers: the count badge, the thread's random, the referrer binder, rounded images,
 * the feedback event and the rate dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    @Test
    public void badgeRandomBinderAndRoundedImages() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CountBadgeDrawable badge = new CountBadgeDrawable(a, R.color.colorAccent, R.color.lightCardBackground, R.color.lightTextColor);
        badge.setText("3");
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        badge.setBounds(0, 0, 100, 100);
        badge.draw(new Canvas(drawn));
        // Pixel (96, 6) near the top-right corner must be the accent colour, while (10, 90) near
        // the bottom-left stays transparent, so the badge fills only part of its 100x100 bounds.
        assertEquals(a.getColor(R.color.colorAccent), drawn.getPixel(96, 6));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(10, 90));

        // The provider returns the current thread's ThreadLocalRandom instance itself.
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().getRandom());

        // Local implementation whose reply echoes the package argument into install_referrer.
        InstallReferrerService.Stub service = new InstallReferrerService.Stub() {
            @Override
            public Bundle getReferrer(Bundle args) {
                Bundle b = new Bundle();
                b.putString("install_referrer", "utm_source=" + args.getString("package"));
                return b;
            }
        };
        Bundle args = new Bundle();
        args.putString("package", "x");
        InstallReferrerService proxy = InstallReferrerService.Stub.asInterface(service.asBinder());
        // asInterface must return an object other than the stub, so the call below goes through
        // the proxy and its Bundle marshalling.
        assertNotEquals(service, proxy);
        // Package "x" comes back as utm_source=x.
        assertEquals("utm_source=x", proxy.getReferrer(args).getString("install_referrer"));

        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // A 40x40 red square with radius 10 and no margin: the corner pixel falls outside the
        // rounded rectangle, the centre inside it.
        Bitmap rounded = new RoundedCornersTransform(10, 0).transform(square);
        assertEquals(Color.TRANSPARENT, rounded.getPixel(0, 0));
        assertEquals(Color.RED, rounded.getPixel(20, 20));
    }

    @Test
    public void feedbackIsLoggedAndTheRateDialogAsksAfterTheThresholds() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppUtils.sendFeedbackEmail(a);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Cleared after the chooser starts so that only events caused by the sender below are
        // counted.
        ShadowLog.clear();
        ((IntentSender) chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(a, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event feedback_sent")));

        SharedPreferences rater = a.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // 8 launches, with the first launch 11 days ago (11 * 86400000 ms).
        rater.edit().putLong("launch_count", 8).putLong("date_firstlaunch", System.currentTimeMillis() - 11 * 86400000L).commit();
        // With 8 launches stored, this call shows nothing; the next call shows the dialog.
        AppRater.onAppLaunched(a, null);
        assertEquals(null, ShadowDialog.getLatestDialog());
        AppRater.onAppLaunched(a, null);
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the neutral button, launch_count reads 7.
        assertEquals(7, rater.getLong("launch_count", 0));

        // Setting 9 launches makes the next call show the dialog again.
        rater.edit().putLong("launch_count", 9).commit();
        AppRater.onAppLaunched(a, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores dontshowagain and opens the store page for this package.
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
    }
}
