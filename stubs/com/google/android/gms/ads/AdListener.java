// Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener): the ad SDK is not
// served here. Every callback does nothing; AdView calls onAdFailedToLoad because it never has an ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
