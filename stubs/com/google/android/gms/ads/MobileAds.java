// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds). There is no ad network: banner and rewarded loads get
// "no fill" (code 3) and no reward is given. Only a test's own call to setTestFill(true) makes loads succeed
// (and a shown rewarded ad then pays its reward); no setting or start path reaches it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean testFill;

    public static void initialize(Context context) {
    }

    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public static boolean hasFill() {
        return testFill;
    }
}
