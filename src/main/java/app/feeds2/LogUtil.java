/*
 * Wraps android.util.Log with an "NEWSAPP " tag prefix. The plain methods log only when the debug
 * constant is true, while the force methods always log. The timed variants put a formatted
 * date-time into the tag rather than the message.
 */
package app.feeds2;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import news.feed.Flags;

public abstract class LogUtil {

    /**
     * Gates every method here that lacks the "force" prefix; it is final and static, so it is
     * fixed when the class is compiled.
     */
    public static final boolean debug = Flags.DISABLED;

    public static void logDebugTimed(String tag, String message) {
        if (debug) {
            // A new formatter on each call, since SimpleDateFormat holds state that is not
            // thread-safe; Locale.UK keeps the pattern output in a fixed form.
            String dateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)).format(new Date());
            Log.d(dateTime + " NEWSAPP " + tag, message);
        }
    }

    public static void logDebugThrowable(String tag, String message, Throwable throwable) {
        if (debug) {
            Log.d("NEWSAPP " + tag, message, throwable);
        }

    }

    /**
     * Same output as logDebugTimed but ignores debug, so it also logs in release builds.
     */
    public static void forceLogDebugTimed(String tag, String message) {
        String dateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)).format(new Date());
        Log.d(dateTime + " NEWSAPP " + tag, message);
    }

    public static void forceLogDebugThrowable(String tag, String message, Throwable throwable) {
        Log.d("NEWSAPP " + tag, message, throwable);
    }

    public static void logError(String tag, String message) {
        if (debug) Log.e("NEWSAPP " + tag, message);
    }

    public static void logErrorThrowable(String tag, String message, Throwable throwable) {
        if (debug) Log.e("NEWSAPP " + tag, message, throwable);
    }

    public static void logInfo(String tag, String message) {
    if (debug) Log.i("NEWSAPP " + tag, message);
}

    public static void logWarningThrowable(String tag, String message, Throwable throwable) {
        if (debug) Log.w("NEWSAPP " + tag, message, throwable);
    }

    public static void forceLogInfo(String tag, String message) {
        Log.i("NEWSAPP " + tag, message);
    }

    public static void logWarning(String tag, String message) {
        if (debug) Log.w("NEWSAPP " + tag, message);
    }


}
