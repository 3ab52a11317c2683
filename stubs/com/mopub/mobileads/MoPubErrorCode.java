// Stand-in for the MoPub ad SDK (not served here): no network, no ads, so no error is ever reported.
package com.mopub.mobileads;

/**
 * This enum has no constants here, unlike the real MoPub enum.
 */
public enum MoPubErrorCode {
}
