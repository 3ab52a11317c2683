// Stand-in for the MoPub ad SDK (not served here): no network, no ads.
package com.mopub.mobileads;

/**
 * This interface declares no methods here, unlike the real listener interface.
 */
public interface MoPubRewardedAdListener {
}
