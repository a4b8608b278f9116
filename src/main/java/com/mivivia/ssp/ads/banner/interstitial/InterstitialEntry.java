/*
 * Queued interstitial item: its queue time in milliseconds and its view.
 */
package com.mivivia.ssp.ads.banner.interstitial;

import android.view.View;

interface InterstitialEntry {
    long getTime();
    View getView();
}
