// Stand-in for Google Mobile Ads' MediaView: shows the media as a plain coloured image.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public MediaView(Context context) { super(context); }

    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setImageScaleType(ImageView.ScaleType t) { scaleType = t; }

    public void setMediaContent(MediaContent content) {
        removeAllViews();
        ImageView image = new ImageView(getContext());
        image.setScaleType(scaleType);
        image.setBackgroundColor(Color.rgb(255, 224, 130));
        int w = getResources().getDisplayMetrics().widthPixels;
        // Height comes from the screen width, not this view's width: 1080 px wide at 16:9 gives
        // 607 px.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (w / content.getAspectRatio())));
    }
}
