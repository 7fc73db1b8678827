/*
 * Stand-in for the Audience Network ad service (com.facebook.ads 6.x is not served here): no ad
 * service is reached and nothing is shown.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
