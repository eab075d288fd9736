/*
 * Works out, once per activity, the display settings shared by every news row, then applies them
 * as rows are bound. The constructor reads the image position, theme and font size from default
 * shared preferences. The image-position default comes from AdsConfigManager when set, otherwise
 * from a stored preference. From the theme and position it picks the row and ad layout ids, a line
 * count and an optional rounded-corner image transform, and it resolves two text colours.
 * bindNewsItem fills an ArticleViewHolder from a ReadItem and bindFeedItem fills one from a
 * FeedEntry; both colour read rows, set the star and read-later toggles, and end in loadImage,
 * which applies the font size and loads the thumbnail through Picasso. The binders read all
 * settings from the renderer passed in as a parameter rather than from this.
 */
package app.config;

import app.feeds2.AppUtils;
import app.feeds2.LogUtil;

import app.cache.ArticleStateCache;
import app.feeds.ArticleViewHolder;
import app.readitem.ReadItem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import transforms.RoundedCornersTransform;

import app.model.FeedEntry;

import callbacks.ImageLoadCallback;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

public class NewsItemRenderer {

    /**
     * These are resolved colour ints, not resource ids; textColorSecondary marks rows already
     * read.
     */
    public int textColor;
    public int textColorSecondary;

    /**
     * imgPosition is the user's choice and imagePosition only its default; 'L' and 'T' select left
     * and top layouts, and any other value selects the plain layouts.
     */
    public String imgPosition;
    /**
     * Null for theme 'C', which makes loadImage build the request without a transform.
     */
    public RoundedCornersTransform roundedCorners;
    public String appTheme;
    /**
     * The thumbnail width in pixels; Picasso resizes to it with height 0, which keeps the aspect
     * ratio.
     */
    public int imageWidth;
    public int itemLayout;
    public int adLayout;
    /**
     * Set together with the layout: 2 for theme 'C' and for theme 'R' with a top image, 3 in every
     * other case.
     */
    public int lineCount;
    public LayoutInflater inflater;
    /**
     * -1 means no user font size; only values above 0 change text size, so a stored "0" has no
     * effect.
     */
    public int fontSize = -1;

    public String imagePosition;
    public String defaultTheme;

    public NewsItemRenderer(Activity activity) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        AdsConfigManager adsConfigManager = AdsConfigManager.getInstance();
        // A non-null value from AdsConfigManager wins over the stored remote-config default.
        String firebaseImagePosition = adsConfigManager.imagePosition ;
        if (firebaseImagePosition != null) {
            imagePosition =  firebaseImagePosition;
        } else {
            imagePosition = pref.getString("ImagePosDefaultFromRemoteConfig", activity.getString(R.string.defaultImagePosition));
        }

        // An empty result from either source becomes 'R'; it is only the fallback when the user
        // has no imgPosition preference.
        if ("".equals(imagePosition)) {
            imagePosition = "R";
        }
        imgPosition = pref.getString("imgPosition", imagePosition);

        defaultTheme = activity.getString(R.string.defaultAppTheme);
        // An empty theme resource becomes 'M', which later takes the default branches for both the
        // corner radius and the layout.
        if ("".equals(defaultTheme)) {
            defaultTheme = "M";
        }
        appTheme = pref.getString("appTheme", defaultTheme);

        // The value is stored as a string; a parse failure is swallowed and fontSize stays -1. For
        // example, "18" gives 18 and "abc" leaves -1.
        String fontSizeStr = pref.getString("fontSize", "-1");
        if (fontSizeStr != null && !"-1".equals(fontSizeStr)) {
            try {
                fontSize = Integer.parseInt(fontSizeStr);
            } catch (Exception e) {
            }
        }

        // The corner radius depends on theme: no transform for 'C', the rounded-theme radius for
        // 'R', and the standard radius for any other theme, including 'M' and 'MC'.
        if ("C".equals(appTheme)) {

            roundedCorners = null;

        } else if ("R".equals(appTheme)) {

            roundedCorners =
                new RoundedCornersTransform(
                    activity.getResources().getDimensionPixelSize(R.dimen.list_item_round_corner_radius_rounded_theme),
                    0);

        } else {

            roundedCorners =
                new RoundedCornersTransform(
                    activity.getResources().getDimensionPixelSize(R.dimen.list_item_round_corner_radius), 0);
        }

        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);

        inflater = activity.getLayoutInflater();

        // Theme and image position together pick one of twelve layout pairs. An unknown theme
        // falls to the last set of layouts, and an unknown position falls to the plain layout of
        // its theme.
        if ("R".equals(appTheme)) {
            if ("L".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_left_rounded;
                adLayout = R.layout.admob_native_ad_left_rounded;
                lineCount = 3;

            } else if ("T".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_top_rounded;
                adLayout = R.layout.admob_native_ad_top_rounded;
                lineCount = 2;

            } else {

                itemLayout = R.layout.list_item_rounded;
                adLayout = R.layout.admob_native_ad_rounded;
                lineCount = 3;
            }

        } else if ("MC".equals(appTheme)) {
            if ("L".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_left_three_dot;
                adLayout = R.layout.admob_native_ad_left_three_dot;
                lineCount = 3;

            } else if ("T".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_top_three_dot;
                adLayout = R.layout.admob_native_ad_top_three_dot;
                lineCount = 3;

            } else {

                itemLayout = R.layout.list_item_three_dot;
                adLayout = R.layout.admob_native_ad_three_dot;
                lineCount = 3;
            }

        } else if ("C".equals(appTheme)) {

            if ("L".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_left_condensed;
                adLayout = R.layout.admob_native_ad_left_condensed;
                lineCount = 2;

            } else if ("T".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_top_condensed;
                adLayout = R.layout.admob_native_ad_top_condensed;
                lineCount = 2;

            } else {

                itemLayout = R.layout.list_item_condensed;
                adLayout = R.layout.admob_native_ad_condensed;
                lineCount = 2;
            }

        } else {

            if ("L".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_left;
                adLayout = R.layout.admob_native_ad_left;
                lineCount = 3;

            } else if ("T".equals(imgPosition)) {

                itemLayout = R.layout.list_item_img_top;
                adLayout = R.layout.admob_native_ad_top;
                lineCount = 3;

            } else {

                itemLayout = R.layout.list_item;
                adLayout = R.layout.admob_native_ad;
                lineCount = 3;
            }
        }

        // Theme attributes are resolved first to resource ids, then to colour ints, so the rows
        // follow the activity's current theme.
        textColor = androidx.core.content.ContextCompat.getColor(activity, AppUtils.getThemeResourceId(activity, R.attr.mytheme_textColor));
        textColorSecondary =
            androidx.core.content.ContextCompat.getColor(activity, AppUtils.getThemeResourceId(activity, R.attr.mytheme_textColorSecondary));
    }

    /**
     * Fills a row from a ReadItem. Read state comes from ArticleStateCache by link, but star and
     * read-later state come from the item's own nullable Boolean flags.
     */
    public void bindNewsItem(LannorioRssReaderActivity activity, NewsItemRenderer renderer,
                             ArticleViewHolder viewHolder, ReadItem val, boolean markReadItems) {

        // The title is parsed as HTML so entities and inline tags render; getTitle() must be
        // non-null because toString is called on it.
        viewHolder.titleView.setText(Html.fromHtml(val.getTitle().toString(), Html.FROM_HTML_MODE_COMPACT));

        ArticleStateCache readState = ArticleStateCache.getInstance();
        // When markReadItems is false, every row gets the normal colour whatever its read state.
        if (markReadItems && readState.isRead(val.getLink())) {

            // Read item display
            viewHolder.titleView.setTextColor(renderer.textColorSecondary);
            viewHolder.categoryView.setTextColor(renderer.textColorSecondary);
            viewHolder.dateView.setTextColor(renderer.textColorSecondary);

        } else {

            // Normal display
            viewHolder.titleView.setTextColor(renderer.textColor);
            viewHolder.categoryView.setTextColor(renderer.textColor);
            viewHolder.dateView.setTextColor(renderer.textColor);
        }

        // A null date sets no text, so the view keeps what it last showed; the same holds for
        // category and source below.
        if (val.getDate() != null) {
            viewHolder.dateView.setText(activity.sessionTimer.formatDate(val.getDate()));
        }

        // Category takes precedence, and source is shown only when category is null.
        if (val.getCategory() != null) {
            viewHolder.categoryView.setText(val.getCategory());
        } else if (val.getSource() != null) {
            viewHolder.categoryView.setText(val.getSource());
        }

        loadImage(activity, renderer, viewHolder, val.getImageUrl());

        // A toggle is set only when both buttons of its pair exist in the layout.
        if ((viewHolder.starFullButton != null) && (viewHolder.starEmptyButton != null)) {
            // The value is null-checked before unboxing, so a null flag shows the empty star.
            if ((val.getStarred() != null) && (val.getStarred())) {
                viewHolder.starEmptyButton.setVisibility(View.GONE);
                viewHolder.starFullButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.starEmptyButton.setVisibility(View.VISIBLE);
                viewHolder.starFullButton.setVisibility(View.GONE);
            }
        }

        if ((viewHolder.readLaterFullButton != null) && (viewHolder.readLaterEmptyButton != null)) {
            if ((val.getReadLater() != null) && (val.getReadLater())) {
                viewHolder.readLaterEmptyButton.setVisibility(View.GONE);
                viewHolder.readLaterFullButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.readLaterEmptyButton.setVisibility(View.VISIBLE);
                viewHolder.readLaterFullButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The feed variant: date text comes preformatted on the entry, there is no source fallback,
     * and star and read-later state are looked up in ArticleStateCache.
     */
    public void bindFeedItem(LannorioRssReaderActivity activity, NewsItemRenderer renderer,
                             ArticleViewHolder viewHolder, FeedEntry val, boolean markReadItems) {

        viewHolder.titleView.setText(Html.fromHtml(val.title.toString(), Html.FROM_HTML_MODE_COMPACT));

        ArticleStateCache readState = ArticleStateCache.getInstance();
        if (markReadItems && readState.isRead(val.link)) {

            // Read item display
            viewHolder.titleView.setTextColor(renderer.textColorSecondary);
            viewHolder.categoryView.setTextColor(renderer.textColorSecondary);
            viewHolder.dateView.setTextColor(renderer.textColorSecondary);

        } else {

            // Normal display
            viewHolder.titleView.setTextColor(renderer.textColor);
            viewHolder.categoryView.setTextColor(renderer.textColor);
            viewHolder.dateView.setTextColor(renderer.textColor);
        }

        if (val.pubDate != null) {
            // Shows the preformatted dateText, gated on pubDate rather than on dateText.
            viewHolder.dateView.setText(val.dateText);
        }

        if (val.category != null) {
            viewHolder.categoryView.setText(val.category);
        }

        // User font size: title at the chosen size, secondary lines slightly smaller
        if (renderer.fontSize > 0) {
            // For example, fontSize 18 gives an 18sp title and 14sp category and date; loadImage
            // then applies the same sizes again.
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, renderer.fontSize);
            viewHolder.categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, renderer.fontSize - 4);
            viewHolder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, renderer.fontSize - 4);
        }

        loadImage(activity, renderer, viewHolder, val.imageUrl);

        if ((viewHolder.starEmptyButton != null) && (viewHolder.starFullButton != null)) {
            // Starred and bookmarked state are both looked up by link together with pubDate.
            if (readState.isStarred(val.link, val.pubDate)) {
                viewHolder.starEmptyButton.setVisibility(View.GONE);
                viewHolder.starFullButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.starEmptyButton.setVisibility(View.VISIBLE);
                viewHolder.starFullButton.setVisibility(View.GONE);
            }
        }

        if ((viewHolder.readLaterEmptyButton != null) && (viewHolder.readLaterFullButton != null)) {
            if (readState.isBookmarked(val.link, val.pubDate)) {
                viewHolder.readLaterEmptyButton.setVisibility(View.GONE);
                viewHolder.readLaterFullButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.readLaterEmptyButton.setVisibility(View.VISIBLE);
                viewHolder.readLaterFullButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the user font size, then shows, hides or loads the thumbnail. When the activity's
     * download policy disallows images, the image view is left as it was.
     */
    void loadImage(final LannorioRssReaderActivity activity, final NewsItemRenderer renderer, final ArticleViewHolder viewHolder, String imageUrl) {

        // For bindNewsItem this is the only place the font size is applied.
        if (renderer.fontSize > 0) {
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, renderer.fontSize);
            viewHolder.categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, renderer.fontSize - 4);
            viewHolder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, renderer.fontSize - 4);
        }

        // With no URL, the image is hidden and its bitmap and padding are cleared, so a recycled
        // row keeps no earlier picture.
        if (imageUrl == null || imageUrl.isEmpty()) {
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.imageView.setImageBitmap(null);
            viewHolder.imageView.setPadding(0, 0, 0, 0);
        } else {
            if (LannorioRssReaderActivity.shouldLoadImages(activity.imagesDownloadPolicy, activity)) {

                final ImageView imageView = viewHolder.imageView;
                imageView.setVisibility(View.VISIBLE);

                try {

                    // The two request chains differ only in the transform step, which is added
                    // when roundedCorners is set.
                    if (renderer.roundedCorners != null) {

                        // The URL is rewritten by AppUtils.appendImageSize using the feed state's
                        // image setting. RGB_565 uses 2 bytes per pixel with no alpha, against 4
                        // for ARGB_8888. onlyScaleDown leaves narrower images at their own size.
                        // For example, a 1000x600 image with imageWidth 300 is decoded as 300x180,
                        // while a 200x120 image stays 200x120.
                        Picasso.get()
                            .load(AppUtils.appendImageSize(imageUrl, activity.feedState.imageSetting))
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.mipmap.ic_launcher)
                            .resize(renderer.imageWidth, 0)
                            .onlyScaleDown()
                            .transform(renderer.roundedCorners)
                            .into(viewHolder.imageView, new ImageLoadCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    // A failed load hides the view instead of leaving the launcher
                                    // placeholder showing, and logs the error.
                                    imageView.setVisibility(View.GONE);
                                    LogUtil.logErrorThrowable("Picasso", "Image onError", e);
                                }
                            });

                    } else {

                        Picasso.get()
                            .load(AppUtils.appendImageSize(imageUrl, activity.feedState.imageSetting))
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.mipmap.ic_launcher)
                            .resize(renderer.imageWidth, 0)
                            .onlyScaleDown()
                            .into(viewHolder.imageView, new ImageLoadCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    imageView.setVisibility(View.GONE);
                                    LogUtil.logErrorThrowable("Picasso", "Image onError", e);
                                }
                            });
                    }


                } catch (Exception e) {
                    // An exception thrown while building or starting the request also hides the
                    // image.
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
