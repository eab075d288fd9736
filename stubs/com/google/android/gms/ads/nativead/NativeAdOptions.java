// Stand-in for Google Mobile Ads' NativeAdOptions.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public final int mediaAspectRatio;

    NativeAdOptions(int ratio) {
        mediaAspectRatio = ratio;
    }

    public static class Builder {
        private int ratio;

        /**
         * AdChoices placement, multiple images and video options are ignored here; only the media
         * ratio is kept.
         */
        public Builder setAdChoicesPlacement(int placement) { return this; }

        public Builder setRequestMultipleImages(boolean b) { return this; }

        public Builder setMediaAspectRatio(int r) {
            ratio = r;
            return this;
        }

        public Builder setVideoOptions(VideoOptions v) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(ratio); }
    }
}
