// Stand-in for Google Mobile Ads' MediaContent: a placeholder image of a fixed ratio.
package com.google.android.gms.ads;

public class MediaContent {
    private final float aspectRatio;

    public MediaContent(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() { return aspectRatio; }
}
