/*
 * Stand-in for the Google Mobile Ads SDK's AdListener, which is not served from a registry this
 * build reaches. It holds only the member this app overrides; the stand-in ad service never calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
