// Stand-in for the Play services ads class of this name (Play services is not served here).
// Never loads, so it is never loaded and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false, unlike Play services.
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
