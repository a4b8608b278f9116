package com.mivivia.ssp.ads.core;

/**
 * Implemented by the app to hear about banner, interstitial and video ad events.
 */
public interface MiviViaListener {
    void onAdLoaded();

    void onAdRequestFailed(String message);

    void onAdClicked();

    void onAdFirstQuartile();

    void onAdMidpoint();

    void onAdThirdQuartile();

    void onAdFinish();

    void onAdSkipButtonEnabled();

    void onAdSkipClicked();
}
