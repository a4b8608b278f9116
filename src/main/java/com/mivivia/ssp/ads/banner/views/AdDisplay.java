/*
 * Bundles a loaded ad's type, its rendered visual and its response, with a release hook.
 */
package com.mivivia.ssp.ads.banner.views;

import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.response.Ad;

public interface AdDisplay
{
  AdType getMimeType();
  
  AdVisual getVisual();
  
  Ad getResponse();
  
  void release();
}
