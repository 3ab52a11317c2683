// Stand-in for the MoPub ad SDK (not served here): no network, no ads.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    /** Reports the end of initialization on the main looper, as the activities look up views in it. */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        // The context and configuration are ignored here, unlike in the real SDK, which starts up
        // from them.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }

    public static void onCreate(Activity activity) {
    }
}
