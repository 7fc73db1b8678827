/*
 * Stand-in for the Audience Network ad service (com.facebook.ads 6.x is not served here): no ad
 * service is reached and nothing is shown.
 */
package com.facebook.ads;

import android.content.Context;

import java.util.EnumSet;

/** Every load answers its listener as a service with no ad to fill: with an error. */
public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    public void loadAd(LoadAdConfig config) {
        if (config.listener != null) {
            config.listener.onError(this, new AdError("No fill"));
        }
    }

    /**
     * Never displays an ad and always returns false; the library's show displays a loaded ad.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
    }

    public static final class LoadAdConfig {
        private InterstitialAdListener listener;

        public LoadAdConfig withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig withCacheFlags(EnumSet<CacheFlag> flags) {
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
