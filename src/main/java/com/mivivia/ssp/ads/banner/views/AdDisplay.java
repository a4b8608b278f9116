package com.mivivia.ssp.ads.banner.views;

import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.response.Ad;

/**
 * One loaded ad: its visual, its response, and how to release it.
 */
public abstract interface AdDisplay
{
  public abstract AdType getMimeType();
  
  public abstract AdVisual getVisual();
  
  public abstract Ad getResponse();
  
  public abstract void release();
}
