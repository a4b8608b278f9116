/*
 * Concrete banner ad view with optional periodic refresh. setUp or the setters fill in the site
 * id, size and listener, and load starts the scheduler; show swaps the rendered visual in,
 * centered, and reveals the view that the first layout hid. A screen on/off receiver stops
 * requests while the screen is off and starts them again when it turns on; it is registered when
 * the window becomes visible or a layout follows a load request, and removed when the window is
 * hidden or the view is destroyed. Requests only restart once a banner-format ad has set the type
 * to 1.
 */
package com.mivivia.ssp.ads.banner.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mivivia.ssp.ads.core.MiviViaListener;
import com.mivivia.ssp.ads.core.AdSize;
import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.WebViewLifecycle;

public class MiviViaBanner extends BaseBanner {
  /**
   * Refresh interval in milliseconds, clamped by setRefreshTime and passed on to the scheduler.
   */
  int refreshTime;
  private AdVisual currentVisual;
  /**
   * When true, interacted leaves the parent alone; setUp sets it when no parent is given.
   */
  private boolean isMediation;
  private boolean layoutComplete;
  private BroadcastReceiver screenOnOffReceiver;
  /**
   * True from a successful load or start until a stop; onLayout registers the screen receiver
   * while it is set.
   */
  private boolean requestedToLoad;

  public MiviViaBanner(Context context) {
    super(context);
  }

  public MiviViaBanner(Context context, int refreshInterval) {
    super(context);
    setRefreshTime(refreshInterval);
  }

  /**
   * Registers the screen on/off receiver once: screen off stops the requests, screen on starts
   * them again.
   */
  private void registerScreenOnOff() {
    // A non-null receiver field prevents registering twice.
    if (this.screenOnOffReceiver != null) {
      return;
    }
    this.screenOnOffReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
          stopAdRequest();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
          startAdRequest();
        }
      }
    };
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    getContext().registerReceiver(this.screenOnOffReceiver, filter);
  }

  private void removeBroadcast() {
    if (this.screenOnOffReceiver == null) {
      return;
    }
    try {
      // An IllegalArgumentException for a receiver that is no longer registered is ignored, and
      // the field is cleared either way.
      getContext().unregisterReceiver(this.screenOnOffReceiver);
    } catch (IllegalArgumentException ignored) {

    }

    this.screenOnOffReceiver = null;
  }

  public void destroy() {
    super.destroy();
  }

  public AdType getMimeType() {
    return AdType.BANNER;
  }

  /**
   * Called from the BaseBanner constructor, before this class's constructor bodies; the refresh
   * time is still 0 here, and MiviViaBanner(Context, int) sets it afterwards through
   * setRefreshTime.
   */
  protected void init(Context context, AttributeSet attrs) {
    this.refreshTime = 0;
    this.layoutComplete = false;
    super.init(context, attrs);
    if (this.refreshTime > 0) {
      registerScreenOnOff();
    }

    this.queryParameters.adType = AdType.BANNER;
    this.requestScheduler.setRefreshInterval(this.refreshTime);
  }

  /**
   * After a click, removes every child of the parent view group, this banner included, unless the
   * banner is in mediation.
   */
  public void interacted() {
    if (this.isMediation) {
      return;
    }

    ViewParent p = getParent();
    if (p != null && p instanceof ViewGroup) {
      ((ViewGroup) p).removeAllViews();
    }
  }

  public boolean isBanner() {
    return true;
  }

  public boolean isInterstitial() {
    return false;
  }

  /**
   * requestedToLoad is set before super.load and reverted if it returns false, e.g. when the site
   * id is missing.
   */
  public boolean load() {
    this.requestedToLoad = true;
    boolean requested = super.load();
    if (requested) {
      return true;
    }

    this.requestedToLoad = false;
    return false;
  }

  public void onDestroy() {
    if (this.currentVisual != null) {
      this.currentVisual.release();
      this.currentVisual = null;
    }

    removeBroadcast();
    if (this.requestScheduler != null) {
      stopAdRequest();
    }
  }

  public final void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // On the first layout the view is hidden unless the load happened in the background; show
    // makes it visible again.
    if (!this.layoutComplete || changed) {
      if (!this.layoutComplete && !this.loadInBg) {
        makeInvisible();
      }
      this.loadInBg = false;
      this.layoutComplete = true;
    }

    if (this.requestedToLoad) {
      registerScreenOnOff();
    }
  }

  public void onPause() {
    if (this.currentVisual != null) {
      this.currentVisual.onPause();
    }
  }

  public void onResume() {
    if (this.currentVisual != null) {
      this.currentVisual.onResume();
    }
  }

  /**
   * Window visibility drives the screen receiver and pauses or resumes a WebView held in the first
   * child slot.
   */
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == View.VISIBLE) {
      registerScreenOnOff();
      DebugLogger.logDebug("MiviVia", "Window Visible");
      if (getChildAt(0) instanceof WebView) {
        WebViewLifecycle.resumeWebView((WebView) getChildAt(0));
      }
    } else {
      removeBroadcast();
      DebugLogger.logDebug("MiviVia", "Window Invisible");
      if (getChildAt(0) instanceof WebView) {
        WebViewLifecycle.pauseWebView((WebView) getChildAt(0));
      }
    }
  }

  public void setAdSize(int width, int height) {
    this.queryParameters.adSize = new AdSize(width, height);
    this.queryParameters.autoSize = false;
  }

  public void setMediation(boolean isMediation) {
    this.isMediation = isMediation;
  }

  /**
   * Examples: 5000 becomes 20000, 30000 stays, and 0 or a negative value is kept as given.
   */
  public void setRefreshTime(int time) {
    // a positive refresh interval is never shorter than 20 seconds
    if (time > 0) {
      time = Math.max(20000, time);
    }

    this.refreshTime = time;
    if (this.requestScheduler != null) {
      this.requestScheduler.setRefreshInterval(this.refreshTime);
    }
  }

  public void setSiteId(String siteId) {
    super.setSiteId(siteId);
  }

  public void setMiviViaListener(MiviViaListener miviViaListener) {
    super.setMiviViaListener(miviViaListener);
  }

  /**
   * Without a parent the banner is treated as mediated, so clicks do not clear a container.
   */
  public void setUp(String siteId, int width, int height, ViewGroup parent, MiviViaListener listener) {
    setSiteId(siteId);
    setAdSize(width, height);
    setMiviViaListener(listener);
    if (parent != null) {
      parent.addView(this);
    } else {
      setMediation(true);
    }
  }

  protected void show(AdVisual vis) {
    // Null, failed or view-less visuals are ignored and the current ad stays on screen.
    if (vis != null && !vis.isFailed() && vis.getView() != null) {
      this.currentVisual = vis;
      removeAllViews();
      // The previous visual is destroyed after its view is removed and before the new one is
      // added.
      if (this.prevVisual != null) {
        this.prevVisual.destroy();
      }

      View adView = vis.getView();
      addView(adView);
      if (adView.getLayoutParams() != null) {
        // The cast relies on the FrameLayout params set in CreativeWebView.loadAd.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
      }
      makeVisible();
      this.prevVisual = vis;
    }
  }

  /**
   * Only restarts after a banner-format ad has set the type to 1, which LoadNotifier does.
   */
  void startAdRequest() {
    DebugLogger.logDebug("MiviVia", "Ad type= " + getAdType());
    if (getAdType() == 1) {
      DebugLogger.logDebug("MiviVia", "request startAdRequest");
      this.requestScheduler.start();
      this.requestedToLoad = true;
    }
  }

  /**
   * Relies on the scheduler that init always creates.
   */
  void stopAdRequest() {
    DebugLogger.logDebug("MiviVia", "request stopAdRequest");
    this.requestScheduler.stop();
    this.requestedToLoad = false;
  }
}
