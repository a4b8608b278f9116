package com.mivivia.ssp.ads.banner.interstitial;

/**
 * Called through MiviViaInterstitial.browserLaunched(). The activity uses it to finish when
 * closing on click is enabled.
 */
public interface BrowserLaunchListener {
    void onBrowserLaunched();
}
