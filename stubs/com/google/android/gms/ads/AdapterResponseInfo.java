// Stand-in for Google Mobile Ads' AdapterResponseInfo: the stand-in is the only ad source.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    /**
     * Fixed values here; the SDK names the actual ad source.
     */
    public String getAdSourceName() { return "stub"; }
    public String getAdSourceId() { return "0"; }
    public String getAdSourceInstanceName() { return "stub"; }
    public String getAdSourceInstanceId() { return "0"; }
}
