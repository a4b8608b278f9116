package com.mivivia.ssp.ads.core.response;

/**
 * Represents one banner ad
 */
public final class BannerAd extends Ad {

    /**
     * Constructor to make the Ad object
     *
     * @param width  int - The width of the ad
     * @param height int - The height of the ad
     */
    public BannerAd(int width, int height, String format, String csc, String clkurl, String price) {
        // Adds no fields; it only makes the package-private Ad constructor reachable from outside
        // the package.
        super(width, height, format, csc, clkurl,price);
    }
}
