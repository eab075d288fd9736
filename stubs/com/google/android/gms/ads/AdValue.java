// Stand-in for Google Mobile Ads' AdValue (precision 1: estimated).
package com.google.android.gms.ads;

public class AdValue {
    private final long micros;
    private final String currency;

    AdValue(long micros, String currency) {
        this.micros = micros;
        this.currency = currency;
    }

    public long getValueMicros() { return micros; }

    public String getCurrencyCode() { return currency; }

    /**
     * Fixed here; the SDK reports each event's precision.
     */
    public int getPrecisionType() { return 1; }
}
