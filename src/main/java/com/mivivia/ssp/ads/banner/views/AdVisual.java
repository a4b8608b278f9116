/*
 * Lifecycle and size contract for a rendered ad that sits inside a view.
 */
package com.mivivia.ssp.ads.banner.views;

import android.view.View;

public interface AdVisual
{
  void destroy();
  
  int getAdHeight();
  
  int getAdWidth();
  
  View getView();
  
  boolean isFailed();
  
  void onPause();
  
  void onResume();
  
  void release();
}
