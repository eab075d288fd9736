/*
 * Picks one article to show as a local notification, and sets up how notifications arrive: either
 * periodic NotificationJob work or an FCM token registered with a push server. runJob asks
 * findScoredPlaces for scored articles for the enabled feeds and sorts them by score. It skips any
 * article already read or already notified and hands the first remaining one to sendNotification,
 * which records it in ArticleHistory and posts it with an optional downloaded image.
 * ensureNotificationJob cancels work tagged "NotificationJob", then registers a fetched token
 * through checkAndRegisterToken or schedules the periodic work, using the stored notification
 * setting.
 */
package app.notification;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import app.analytics.AppServices;
import app.cache.ArticleHistory;
import app.cache.ArticleStateCache;
import app.config.AdsConfigManager;
import app.alsavio.FeedLocalizations;
import app.feeds2.LogUtil;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import messaging.FcmTokenCallback;

import app.model.Article;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.UrlQuerySanitizer;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import it.lannorio.jobs.NotificationJob;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.services.NotificationCancelService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class name; being abstract, it cannot be instantiated
 * directly.
 */
public abstract class NotificationHelper {
  /**
   * Returns success only after one notification is posted. It returns failure when nothing
   * qualifies, the server gives no items, or reading a candidate throws. baseTime is passed on to
   * sendNotification, which uses it as its timestamp and notification id.
   */
  public static ListenableWorker.Result runJob(
      Context context,
      OkHttpClient client,
      long baseTime) {
    // Article JSON sends dates as epoch seconds and some fields as CharSequence, so Gson gets an
    // adapter for each.
    GsonBuilder jsonMapperBuilder = new GsonBuilder();
    jsonMapperBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Object>() {
      @Override
      public Date deserialize(
          final JsonElement json,
          final Type typeOfT,
          final JsonDeserializationContext context) {
        // Seconds become milliseconds, for example 90 becomes 90000.
        final long seconds = json.getAsJsonPrimitive()
        .getAsLong();

        return new Date(seconds * 1000);
      }
    });
    jsonMapperBuilder.registerTypeAdapter(CharSequence.class, new JsonDeserializer<Object>() {
      @Override
      public CharSequence deserialize(
          final JsonElement json,
          final Type typeOfT,
          final JsonDeserializationContext context) {
        // CharSequence is an interface Gson cannot construct, so the plain JSON string is returned
        // as the value.
        final CharSequence string = json.getAsJsonPrimitive()
        .getAsString();

        return string;
      }
    });
    Gson jsonMapper = jsonMapperBuilder.create();
    // Comma-separated feed ids; when the key is absent, findScoredPlaces returns an empty list and
    // this run fails.
    String enabledFeeds =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("EnabledFEEDS", null);
    FeedLocalizations feedLocalizations = new FeedLocalizations(context);
    // Current time in seconds; the loop below lowers it to the oldest candidate date.
    long baseTimePlusOneS = ((new Date()).getTime() / 1000);

    ArrayList<ScoredItem> searched = NotificationHelper.findScoredPlaces(
        context,
        client,
        feedLocalizations,
        enabledFeeds,
        baseTimePlusOneS);

    if (searched.size() > 0) {
      final ArticleStateCache mgr = ArticleStateCache.getInstance();
      // Read state is reloaded from just before the oldest scored article's date, converted back
      // to milliseconds, so that every candidate read since is known before isRead is checked.
      for (ScoredItem item : searched) {
        // optLong falls back to the current bound, so an item with no date leaves it unchanged.
        // With dates 500 and 300 and a start of 1000, the bound ends at 300 and the reload starts
        // at 299000 ms.
        baseTimePlusOneS = Math.min(baseTimePlusOneS, item.json.optLong("date", baseTimePlusOneS));
      }
      mgr.reload(new Date((baseTimePlusOneS - 1) * 1000));

      final ArticleHistory history = ArticleHistory.getInstance();
      // ScoredItem orders by descending score, and Collections.sort is stable, so items with equal
      // scores keep the server's order.
      Collections.sort(searched);
      for (int i = 0; i < searched.size(); i++) {
        JSONObject json = searched.get(i).json;
        // Entries without a link cannot be checked or opened and are passed over.
        if (json.has("link")) {
          try {
            String link = json.getString("link");
            // An article is skipped if it was read in the app or was already notified;
            // sendNotification records every posted article in the history.
            if (!mgr.isRead(link) && !history.isRecorded(link)) {
              Article article = jsonMapper.fromJson(json.toString(), Article.class);
              LogUtil.forceLogDebugTimed("NotificationJob",
                  "Send Notification score "
                      + searched.get(i).score
                      + " url "
                      + link);
              NotificationHelper.sendNotification(
                  context,
                  article,
                  baseTime);
              // Only the highest-scored eligible article is notified per run.
              return ListenableWorker.Result.success();
            }
          } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
          }
        }
      }
    }
    return ListenableWorker.Result.failure();
  }

  /**
   * Returns one ScoredItem per server object that has a "score", in server order. The list is
   * empty when an input is null, the stats server address is bad, or the request or JSON parse
   * fails before any item is added.
   */
  public static ArrayList<ScoredItem> findScoredPlaces(
      Context context,
      OkHttpClient client,
      FeedLocalizations loc,
      String enabledFeeds,
      long baseTimePlusOneS) {
    ArrayList<ScoredItem> result = new ArrayList<>();

    if (client == null || loc == null || loc.feedInfo == null
        || enabledFeeds == null) {
      return result;
    }

    AdsConfigManager config = AdsConfigManager.getInstance();
    // Requests a remote config refresh, then reads the stats server address from the same manager.
    config.fetchRemoteConfig(context);

    final String pushServer = config.getStatsServer();
    // Only values beginning with "http" are used, which covers both http and https.
    if (pushServer == null || !pushServer.startsWith("http")) {
      LogUtil.logDebugTimed("getScoredPlaces",
          "Wrong address received from config " + pushServer);
      return result;
    }
    StringBuilder urlBuilder =
        new StringBuilder(pushServer + "/pa?app=" + context.getPackageName());

    // Ids missing from feedInfo, or whose feed URL (info[1]) is null or empty, add no f parameter.
    String[] items = enabledFeeds.split(",");
    for (String item : items) {
      String[] info = loc.feedInfo.get(item);
      if (info != null) {
        String feedUrl = info[1];
        if (feedUrl != null && !feedUrl.isEmpty()) {
          if (feedUrl.startsWith("http") || feedUrl.startsWith("/feedapp")) {
            // A wrapped feed address carries the real feed in its url parameter; that inner value
            // is sent instead.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(feedUrl);
            if (sanitizer.hasParameter("url")) {
              feedUrl = sanitizer.getValue("url");
            } else {
              // 12 is the length of "feedapp?url=", so the substring starts just after the marker;
              // a marker at index 0 is not unwrapped.
              int idx = feedUrl.indexOf("feedapp?url=");
              if (idx > 0) {
                feedUrl = feedUrl.substring(idx + 12);
              }
            }
          }
          try {
            // Encoding keeps each feed URL as one parameter value; an "&" inside it becomes "%26".
            // The catch uses the default-charset overload.
            urlBuilder.append("&f=")
                .append(URLEncoder.encode(feedUrl, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            urlBuilder.append("&f=")
                .append(URLEncoder.encode(feedUrl));
          }
        }
      }
    }

    LogUtil.logDebugTimed("NotificationJob",
        "getScoredPlaces Url " + urlBuilder.toString());
    try {
      Request request =
          new Request.Builder().url(urlBuilder.toString())
              .build();
      // execute blocks until the response arrives, so this method must run off the main thread.
      Response response = FirebasePerfOkHttpClient.execute(
          client.newCall(request));
      ResponseBody body = response.body();
      if (body != null) {
        // The body is read fully as text before it is closed; the array is parsed afterwards.
        String str = body.string();
        body.close();
        JSONArray json = new JSONArray(str);
        for (int i = 0; i < json.length(); i++) {
          JSONObject js = json.getJSONObject(i);
          if (js.has("date")) {
            final long date = js.getLong("date");
            if (date < baseTimePlusOneS) {
              baseTimePlusOneS = date;
            }
          }
          if (js.has("score")) {
            // feedId is set to the whole enabledFeeds string, not to one feed id.
            result.add(
                new ScoredItem(enabledFeeds, js.getInt("score"), js));
          }
        }
      }
    } catch (java.io.IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Reruns the full setup without forcing a token registration.
   */
  public static void scheduleTokenCheck(Context context) {
    ensureNotificationJob(context, false);
  }

  /**
   * hours comes from the notification setting; a negative value, or notifications disabled in
   * resources, schedules nothing. Each call enqueues a new request rather than replacing one, so
   * ensureNotificationJob cancels by tag first.
   */
  static void scheduleNotificationJob(Context context, int hours) {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    if (context.getResources().getBoolean(R.bool.enableNotifications)
        && hours >= 0) {
      switch (hours) {
        case 4:
        case 8:
        case 12:
        case 24:
        case 48:
          // Allowed periods are used as given, with a one-hour flex window and a connected network
          // required.
          WorkManager.getInstance(context).enqueue(
              new PeriodicWorkRequest.Builder(NotificationJob.class,
                  hours, TimeUnit.HOURS, 1, TimeUnit.HOURS).setConstraints(
                  constraints).addTag("NotificationJob")
                  .build());
          break;
        default:
          // Any other non-negative value runs every 24 hours; for example, the default setting 0
          // gives a daily job.
          WorkManager.getInstance(context).enqueue(
              new PeriodicWorkRequest.Builder(NotificationJob.class,
                  24, TimeUnit.HOURS, 1, TimeUnit.HOURS).setConstraints(
                  constraints).addTag("NotificationJob")
                  .build());
      }
    }
  }

  /**
   * Tapping opens the reader activity with the article extras; dismissing starts
   * NotificationCancelService. timest goes out as the "ts" extra and, narrowed to int, serves as
   * the PendingIntent request code and the notification id. With an image URL, posting happens
   * later on an OkHttp callback thread.
   */
  public static void sendNotification(
      final Context context,
      final Article article,
      long timest) {
    final ArticleHistory history = ArticleHistory.getInstance();
    // The article is recorded before anything can fail, so runJob never offers it again, even if
    // nothing is posted.
    history.recordArticle(article);

    LogUtil.forceLogDebugTimed("NotificationJob",
        "sendNotification " + article.link);
    Intent intent = new Intent(context, LannorioRssReaderActivity.class);
    // Using the link as the action makes intents for different articles unequal, so one article's
    // PendingIntent is not reused for another.
    intent.setAction(article.link);
    intent.putExtra("link", article.link);
    intent.putExtra("title", article.title);
    intent.putExtra("newsfeed", article.newsfeed);
    intent.putExtra("ts", timest);
    if (article.source != null && !article.source.isEmpty()) {
      intent.putExtra("nfname", article.source);
    }
    if (article.mirrorLink != null) {
      intent.putExtra("mlink", article.mirrorLink);
    }
    intent.putExtra("SOURCE", "notification");

    // The cast keeps the low 32 bits of timest; posting with an id that is already shown replaces
    // that notification.
    final int id = (int) timest;
    PendingIntent resultPendingIntent =
        PendingIntent.getActivity(context,
            id,
            intent,
            PendingIntent.FLAG_ONE_SHOT
                | PendingIntent.FLAG_IMMUTABLE);

    Intent deleteIntent =
        new Intent(context, NotificationCancelService.class);
    // The delete PendingIntent always uses request code 0, so the timestamp in the action keeps
    // each one distinct.
    deleteIntent.setAction("Cancel: " + timest);
    deleteIntent.putExtra("title", article.title);
    deleteIntent.putExtra("link", article.link);
    deleteIntent.putExtra("newsfeed", article.newsfeed);
    if (article.source != null && !article.source.isEmpty()) {
      deleteIntent.putExtra("nfname", article.source);
    }
    PendingIntent actionPendingIntent =
        PendingIntent.getService(context,
            0,
            deleteIntent,
            PendingIntent.FLAG_ONE_SHOT
                | PendingIntent.FLAG_IMMUTABLE);

    // Called before anything below posts to the channel.
    NotificationJob.createNotificationChannel(context);
    AdsConfigManager config = AdsConfigManager.getInstance();
    int color = config.getPreferences(context)
        .getInt("ThemePrimaryDarkColor", 0xFFFFFFFF);
    // if color from config manager was not set or wrong
    if (color <= 0xFFFFFFFF) {
      // 0xFFFFFFFF is -1 as an int, so this branch runs for the default and any negative stored
      // value. It replaces color with a color resource id; setColor below reads color as a
      // resource id.
      TypedValue colorPrimaryDarkValue = new TypedValue();
      if (context.getTheme()
          .resolveAttribute(R.attr.colorPrimaryDark,
              colorPrimaryDarkValue,
              true)) {
        color = colorPrimaryDarkValue.resourceId;
      } else {
        color = R.color.lightColorPrimary;
      }
    }

    final String titleText;
    // The source name, when present, is the title; the article title is always the text.
    if (article.source != null && !article.source.isEmpty()) {
      titleText = article.source;
    } else {
      titleText = article.title.toString();
    }

    final NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context,
            "popular_article")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titleText)
            .setContentText(article.title)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setDeleteIntent(actionPendingIntent)
            .setColor(ContextCompat.getColor(context,
                color));
    final NotificationManager notificationManager =
        (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Without a manager nothing is posted, but the article stays recorded in the history.
    if (notificationManager == null) {
      LogUtil.logDebugTimed("Notification", "Notify Manager is null");
      return;
    }

    Request request = null;
    // Only absolute http or https image URLs are fetched; anything else gets the launcher icon and
    // the text style.
    if (article.imageUrl != null
        && (article.imageUrl.startsWith("http://")
        || article.imageUrl.startsWith("https://"))) {
      try {
        // Request.Builder.url throws on a URL it cannot parse; request then stays null and the
        // no-image path runs.
        request = new Request.Builder()
            .url(article.imageUrl)
            .build();
      } catch (Exception e) {
        LogUtil.logErrorThrowable("Notifications", "Img url error ", e);
      }
    }
    if (request != null) {
      // Fetched asynchronously on a copy of the shared client with a 3-second connect timeout; the
      // notification is posted from whichever callback runs.
      FirebasePerfOkHttpClient.enqueue(
          config.getHttpClient(context)
              .newBuilder()
              .connectTimeout(3, TimeUnit.SECONDS)
              .build()
              .newCall(request),
          new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
              try {
                // If the fetch fails, the launcher icon and text style are used, and the
                // notification is still posted.
                builder.setLargeIcon(
                    BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher));
              } catch (Exception ex) {
                LogUtil.forceLogDebugTimed("Catched excp", ex.toString());
              }
              builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                  titleText)
                  .setSummaryText(
                      article.title));
              notificationManager.notify(id, builder.build());
              JSONObject item = new JSONObject();
              try {
                item.put("notification", article.title);
                AppServices.logRemoteEvent(context,
                    "pn_notif_shown",
                    item,
                    true);
              } catch (NullPointerException | JSONException e1) {
                e1.printStackTrace();
              }
            }

            @Override
            public void onResponse(okhttp3.Call call,
                Response response) {
              ResponseBody body = response.body();
              // A non-2xx status or a missing body falls back to the same icon and text style as a
              // network failure.
              if (!response.isSuccessful() || body == null) {
                try {
                  builder.setLargeIcon(
                      BitmapFactory.decodeResource(context.getResources(),
                          R.mipmap.ic_launcher));
                } catch (Exception ex) {
                  LogUtil.forceLogDebugTimed("Catched excp", ex.toString());
                }
                builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(titleText)
                    .setSummaryText(
                        article.title));
              } else {
                Bitmap decodedImg = null;
                try {
                  // decodeStream returns null for data that is not a decodable image, leaving no
                  // large icon and a picture style with no picture.
                  decodedImg = BitmapFactory.decodeStream(body.byteStream());
                  builder.setLargeIcon(decodedImg);
                } catch (Exception ex) {
                  LogUtil.forceLogDebugTimed("Catched excp", ex.toString());
                }
                NotificationCompat.BigPictureStyle style =
                    new NotificationCompat.BigPictureStyle();
                if (decodedImg != null) {
                  style.bigPicture(decodedImg);
                }
                // A null big large icon hides the icon in the expanded view, so the picture shows
                // on its own.
                style.bigLargeIcon((Bitmap) null)
                    .setSummaryText(titleText);
                builder.setStyle(style);
              }
              // The image has been read, or is not used: the connection is released.
              response.close();
              // All three paths post under the same id and log the same "pn_notif_shown" event.
              notificationManager.notify(id, builder.build());
              JSONObject item = new JSONObject();
              try {
                item.put("notification", article.title);
                AppServices.logRemoteEvent(context,
                    "pn_notif_shown",
                    item,
                    true);
              } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
              }
            }
          });
    } else {
      // No usable image URL: launcher icon and text style, posted at once.
      builder.setLargeIcon(
          BitmapFactory.decodeResource(context.getResources(),
              R.mipmap.ic_launcher))
          .setStyle(new NotificationCompat.BigTextStyle().bigText(titleText)
              .setSummaryText(article.title));
      notificationManager.notify(id, builder.build());

      JSONObject item = new JSONObject();
      try {
        item.put("notification", article.title);
        AppServices.logRemoteEvent(context,
            "pn_notif_shown",
            item,
            true);
      } catch (NullPointerException | JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Registers only if checkAndRegisterToken finds a reason to.
   */
  public static void registerToken(
      final Context context,
      final String token,
      final int notificationSetting) {
    checkAndRegisterToken(context, token, notificationSetting, false);
  }

  /**
   * Sends the token when forced, when it differs from the stored one, when the setting changed, or
   * when the stored time of day is more than 75 minutes off. token must be non-null.
   */
  public static void checkAndRegisterToken(
      final Context context,
      final String token,
      final int notificationSetting,
      final boolean force) {
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    Calendar calendar = Calendar.getInstance();
    // Minutes since midnight: 14:30 gives 870.
    int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(
        Calendar.MINUTE);
    String oldToken = preferences.getString("PUSH_token", null);
    LogUtil.logDebugTimed("chkregtoken",
        "checkAndRegisterToken " + token + " old token " + oldToken);
    // The default -200 is at least 200 minutes from any real time, so the first check always
    // registers. Midnight is not wrapped: stored 1430 and now 10 differ by 1420 and trigger a new
    // registration.
    if (force
        || !token.equals(oldToken)
        || preferences.getInt("PUSH_not", -2) != notificationSetting
        || Math.abs(
        preferences.getInt("PUSH_time_of_day", -200)
            - minutes) > 75) {
      // The stored token, setting and time of day are updated only when the server answers, so a
      // network failure leaves them as they were and a later check tries again.
      TokenRegistrar.registerToken(context,
          "FCM",
          token,
          notificationSetting,
          oldToken,
          minutes,
          preferences);
    }
  }

  /**
   * Cancels the NotificationJob work scheduled before. With a push server it registers the token;
   * otherwise, or when the token fetch fails, it schedules the periodic local job.
   */
  public static void ensureNotificationJob(
      final Context context,
      final boolean forceRegistration) {
    // Read once here and captured by the callbacks below.
    final int notificationSetting = getNotificationSetting(context);
    LogUtil.logDebugTimed("Token", "EnsureNotificationJob");
    // Cancelling first leaves this call's outcome as the only NotificationJob work.
    try {
      WorkManager.getInstance(context)
          .cancelAllWorkByTag("NotificationJob");
    } catch (IllegalStateException is) {
      // getInstance throws IllegalStateException when WorkManager was never initialized; it is
      // initialized with a default configuration and the cancel is retried.
      WorkManager.initialize(context, new Configuration.Builder().build());
      WorkManager.getInstance(context)
          .cancelAllWorkByTag("NotificationJob");
    }
    AppServices service =
        AppServices.getInstance(context);

    AdsConfigManager config = AdsConfigManager.getInstance();
    // This checks the push server, while findScoredPlaces uses the stats server address.
    if (config.getPushServer() != null) {
      service.fetchFcmToken(context,
          new FcmTokenCallback() {
            @Override
            public void onTokenFailed() {
              LogUtil.logDebugTimed("Token", "GetTokenCallback onFailure");
              // If the token cannot be fetched, the periodic local job is scheduled instead.
              scheduleNotificationJob(context,
                  notificationSetting);
            }

            @Override
            public void onTokenReceived(String token) {
              LogUtil.logDebugTimed("Token",
                  "GetTokenCallback onSuccess " + token);
              // An empty token is neither registered nor replaced by a local job.
              if (!("".equals(token))) {
                checkAndRegisterToken(context,
                    token,
                    notificationSetting,
                    forceRegistration);
              }
            }
          });
    } else {
      scheduleNotificationJob(context, notificationSetting);
    }
  }

  /**
   * The setting is stored as a string. A missing value reads as "0" and an unparsable one also
   * gives 0. "12" gives 12, which scheduleNotificationJob uses as the hour interval.
   */
  public static int getNotificationSetting(Context context) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    int notificationSetting = 0;
    try {
      String setting = pref.getString("NotificationSetting", "0");
      if (setting != null) {
        notificationSetting = Integer.parseInt(setting);
      }
    } catch (NumberFormatException ignored) {
    }
    return notificationSetting;
  }
}
