/*
 * Stand-in for the Audience Network ad service (com.facebook.ads 6.x is not served here): no ad
 * service is reached and nothing is shown.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    /**
     * Does nothing, where the library's initialize sets up the SDK.
     */
    public static void initialize(Context context) {
    }
}
