// Stand-in for the Play services ads class of this name (Play services is not served here).
// Nothing calls it: the stand-ins never load an ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
