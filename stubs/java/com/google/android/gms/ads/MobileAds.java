// Stand-in for the Play services ads class of this name (Play services is not served here).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * This initializes nothing here.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
