/*
 * Pairs an AdVisual with the millisecond time it was queued; getView gives null when no visual is
 * held, which fails the activity's CreativeWebView check.
 */
package com.mivivia.ssp.ads.banner.interstitial;

import android.view.View;

import com.mivivia.ssp.ads.banner.views.AdVisual;

final class VisualEntry implements InterstitialEntry {

    private AdVisual visual;
    private long time;

    VisualEntry(AdVisual visual, Long time) {
        this.visual = visual;
        this.time = time;
    }

    @Override
    public final long getTime() {
        return time;
    }

    @Override
    public final View getView() {
        if (visual == null) {
            return null;
        }

        return visual.getView();
    }
}
