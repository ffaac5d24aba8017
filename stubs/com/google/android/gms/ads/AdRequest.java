// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest), written from its callers.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
