package com.zenbera.videodownloader;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * A screen that may show an interstitial ad. The ads SDK here is the stand-in in stubs/, which
 * never has an ad, so showInterstitial() is false and the screen goes on at once.
 */
public class AdMobBannerAdsActivity extends AppCompatActivity {
    private InterstitialAd mInterstitialAd;

    protected void loadAds() {
        mInterstitialAd = new InterstitialAd(this);
    }

    /**
     * inListener hears when the ad closes, once one was shown.
     */
    protected void loadIntersialAd(AdListener inListener) {
        mInterstitialAd.setAdListener(inListener);
        mInterstitialAd.loadAd();
    }

    /**
     * True only when an ad was loaded and is now shown.
     */
    protected boolean showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        }
        return false;
    }
}
