/*
 * Exposes what an ad request needs from a view: its result receiver, ad type, query parameters and
 * whether it is ready.
 */
package com.mivivia.ssp.ads.banner.views;

import com.mivivia.ssp.ads.core.query.AdQueryParams;
import com.mivivia.ssp.ads.core.device.AdType;

public interface AdView
{
  BaseBanner.AdViewReceiver getAdViewReceiver();
  
  AdType getMimeType();
  
  AdQueryParams getQueryParameters();
  
  boolean isReadyToRequest();
}
