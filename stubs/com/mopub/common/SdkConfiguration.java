// Stand-in for the MoPub ad SDK (not served here): no network, no ads.
package com.mopub.common;

public class SdkConfiguration {
    public static class Builder {
        /**
         * The ad unit id is dropped here, unlike in the real builder, which keeps it.
         */
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
