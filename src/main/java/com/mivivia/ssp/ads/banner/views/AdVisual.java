package com.mivivia.ssp.ads.banner.views;

import android.view.View;

/**
 * A rendered ad: its view, its unscaled creative size, its failure state, and its lifecycle hooks.
 */
public abstract interface AdVisual
{
  public abstract void destroy();
  
  public abstract int getAdHeight();
  
  public abstract int getAdWidth();
  
  public abstract View getView();
  
  public abstract boolean isFailed();
  
  public abstract void onPause();
  
  public abstract void onResume();
  
  public abstract void release();
}
