/*
 * Stand-in for the Audience Network ad service (com.facebook.ads 6.x is not served here): no ad
 * service is reached and nothing is shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner with nothing to show: an empty layout, no taller than its content. */
public class AdView extends FrameLayout implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /**
     * Requests nothing, unlike the library's loadAd, which fetches a banner.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
