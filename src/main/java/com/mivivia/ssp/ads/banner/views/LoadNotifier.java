/*
 * Runnable that applies a successful ad display to its banner: it copies the visual's size, shows
 * it, stores the ad's tracker URLs, sends the impression when possible and tells the listener the
 * ad loaded.
 */
package com.mivivia.ssp.ads.banner.views;

import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.StringUtils;

public final class LoadNotifier
  implements Runnable
{
  final BaseBanner.AdViewReceiver adViewReceiver;
  final AdDisplay display;

  public LoadNotifier(BaseBanner.AdViewReceiver receiver, AdDisplay display)
  {
    this.adViewReceiver = receiver;
    this.display = display;
  }

  public final void run()
  {
    this.adViewReceiver.owner.setAdWidth(this.display.getVisual().getAdWidth());
    this.adViewReceiver.owner.setAdHeight(this.display.getVisual().getAdHeight());
    // The banner's adId takes the response's price field.
    if (this.display.getResponse() != null) {
      this.adViewReceiver.owner.setAdId(this.display.getResponse().price);
    }
    this.adViewReceiver.owner.show(this.display.getVisual());
    if (this.display.getResponse() != null)
    {
      String impTrack = this.display.getResponse().creativeCode;
      String clickTrack = this.display.getResponse().clickUrl;
      // Empty tracker values leave any earlier URL in place.
      if (!StringUtils.isNullOrEmpty(impTrack)) {
        this.adViewReceiver.owner.impressionTracker = impTrack;
      }
      if (!StringUtils.isNullOrEmpty(clickTrack)) {
        this.adViewReceiver.owner.clickTracker = clickTrack;
      }
    }
    // Sends the impression now only if the banner is already attached; otherwise
    // onAttachedToWindow sends it.
    if ((this.adViewReceiver.owner.getMimeType().equals(AdType.BANNER)) && (this.adViewReceiver.owner.isAdViewAttachedToWindow()) && (!StringUtils.isNullOrEmpty(this.adViewReceiver.owner.impressionTracker))) {
      this.adViewReceiver.owner.trackImpression();
    }
    // The format check ignores case. Type 1 is what lets MiviViaBanner.startAdRequest start the
    // scheduler.
    if ((this.display.getResponse() != null) && (this.display.getResponse().format.equalsIgnoreCase("banner"))) {
      this.adViewReceiver.owner.setAdType(1);
    }
    // The listener hears onAdLoaded last, after the ad is shown and tracked.
    if (this.adViewReceiver.owner.miviViaListener != null) {
      this.adViewReceiver.owner.miviViaListener.onAdLoaded();
    }
  }
}
