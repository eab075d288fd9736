/*
 * Sends the FCM token to the push server's /token endpoint as an asynchronous JSON POST.
 * notifyToken sends a short "REC" record for a given or stored token. registerToken sends a full
 * record with locale, feeds, device details and notification permission. When the server answers,
 * registerToken saves the token, setting and time of day to the given preferences, which
 * checkAndRegisterToken compares on later checks. Without a push server, neither method sends
 * anything.
 */
package app.notification;

import app.config.AdsConfigManager;
import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TokenRegistrar {
  /**
   * Uses the token stored under "PUSH_token".
   */
  public static void notifyStoredToken(final Context context, final String source) {
    notifyToken(context, source, null);
  }
  public static void notifyToken(final Context context, final String source,
      String _token) {
    AdsConfigManager config = AdsConfigManager.getInstance();
    final String pushServer = config.getPushServer();
    SharedPreferences preferences = config.getPreferences(context);
    // A non-null argument is used as it is; otherwise the stored token is read, and with no token
    // nothing is sent.
    String token = _token != null ? _token : preferences.getString("PUSH_token", null);
    if (token != null) {
      LogUtil.forceLogDebugTimed(source,
          "Tokens notify Token " + token);
      JSONObject item = new JSONObject();
      if (pushServer != null) {
        try {
          item.put("token", token);
          item.put("app", context.getPackageName());
          item.put("src", source);
          // "REC" marks this as a token record, not a full registration.
          item.put("action", "REC");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        FirebasePerfOkHttpClient.enqueue(
            AdsConfigManager.getInstance().getHttpClient(context)
            .newCall(new Request.Builder().url(pushServer + "/token")
                .post(RequestBody.create(
                    AppUtils.jsonMediaType,
                    item.toString()))
                .build()),
            new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                LogUtil.logErrorThrowable("NotifyToken", "Failed", e);
              }

              @Override
              public void onResponse(Call call,
                  Response response) {
                LogUtil.logError("NotifyToken",
                    "Success:" + response.isSuccessful());
              }
            });
      }
    }
  }

  /**
   * source is sent as "src"; minutes and notificationSetting are written back to _preferences
   * after any server response.
   */
  public static void registerToken(
      final Context context,
      final String source,
      final String token, final int notificationSetting,
      String oldtoken, final int minutes, SharedPreferences _preferences) {
    AdsConfigManager config = AdsConfigManager.getInstance();
    final String pushServer = config.getPushServer();
    LogUtil.forceLogDebugTimed(source,
        "Register Token " + token);
    JSONObject item = new JSONObject();
    final SharedPreferences preferences = _preferences;
    if (pushServer != null) {
      final String currentToken = token;
      try {
        item.put("token", token);
        item.put("not", notificationSetting);
        item.put("app", context.getPackageName());
        item.put("src", source);
        String lang = Locale.getDefault()
            .getLanguage();
        item.put("lang", lang);
        item.put("tz", TimeZone.getDefault()
            .getID());
        // Enabled feed ids become a JSON array, for example "a,b" becomes ["a","b"].
        item.put("feeds", new JSONArray(Arrays.asList(
            preferences.getString("EnabledFEEDS", "")
                .split(","))));
        item.put("manu", Build.MANUFACTURER);
        item.put("model", Build.MODEL);
        item.put("prod", Build.PRODUCT);
        int osversion = Build.VERSION.SDK_INT;
        item.put("android", osversion);
        // The notification permission check applies only on Android 13 (TIRAMISU) and later.
        if (osversion >= Build.VERSION_CODES.TIRAMISU) {
          addPermissionStatus(context, item);
        }
        item.put("api", 3);
        // The previous token is sent only when one was stored.
        if (null != oldtoken) {
          item.put("oldtoken", oldtoken);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      FirebasePerfOkHttpClient.enqueue(
          AdsConfigManager.getInstance().getHttpClient(context)
          .newCall(new Request.Builder().url(pushServer + "/token")
              .post(RequestBody.create(
                  AppUtils.jsonMediaType,
                  item.toString()))
              .build()),
          new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              LogUtil.logErrorThrowable("RegisterToken",
                  "Failed " + e.toString(), e);
            }

            @Override
            public void onResponse(Call call,
                Response response) {
              LogUtil.logError("RegisterToken",
                  "Success:" + response.isSuccessful());
              // Runs for any HTTP response, successful or not; only a network failure leaves the
              // stored values unchanged.
              preferences.edit()
                  .putString("PUSH_token",
                      currentToken)
                  .putInt("PUSH_not",
                      notificationSetting)
                  .putInt(
                      "PUSH_time_of_day",
                      minutes)
                  .apply();
            }
          });
    }
  }

  /**
   * Adds postnotificationgranted as true or false from the POST_NOTIFICATIONS permission check.
   */
  static void addPermissionStatus(final Context context, JSONObject item){
    try {
      if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS")
          == PackageManager.PERMISSION_GRANTED) {
        item.put("postnotificationgranted", true);
      } else {
        item.put("postnotificationgranted", false);
      }
    } catch (JSONException e) {
      // A JSONException is rethrown unchecked, so it reaches the caller's JSONException catch in
      // registerToken.
      throw new RuntimeException(e);
    }
  }
}
