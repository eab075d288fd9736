// Stand-in for Google Mobile Ads' VideoOptions.
package com.google.android.gms.ads;

public class VideoOptions {
    public final boolean startMuted;

    VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static class Builder {
        private boolean muted = true;

        public Builder setStartMuted(boolean m) {
            muted = m;
            return this;
        }

        public VideoOptions build() { return new VideoOptions(muted); }
    }
}
