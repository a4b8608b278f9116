package com.mivivia.ssp.ads.common;

/**
 * Settings the app may change.
 */
public final class MiviVia {
    /**
     * Background colour of interstitial and video ads, such as "#000000". Left empty, each screen
     * keeps its own default colour.
     */
    public static String INTERSTITIAL_AD_BG_COLOR_HEX = "";
}
