/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd. The ad service is not part of this
 * build: no ad ever loads, so isLoaded() is always false and the app never shows one.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd() {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
