package com.mivivia.ssp.ads.core.device;

/**
 *
 * This enum defines what type of ad this service is to provide:
 * either a banner or an interstitial ad.
 *
 */
public enum AdType {
    /**
     * Banner ad.
     */
    BANNER,
    /**
     * Interstitial ad.
     */
    INTERSTITIAL
}
