// Stand-in for the Facebook Audience Network ad SDK (not served here): no network, no ads.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * This starts nothing here, unlike the real method, which initializes the Audience Network
     * SDK.
     */
    public static void initialize(Context context) {
    }
}
