/*
 * WebView that renders an ad's HTML markup and reports the outcome to an AdRequestHandler. loadAd
 * sizes the view from the ad and loads the markup; the client then reports success once through
 * onDisplay, wrapped as an AdDisplay, or failure through onFailure after a null ad, empty markup
 * or an SSL error. Rendering pauses and resumes with the combined window and view visibility. Link
 * taps open outside the app, send the banner's click tracker, notify the listener on the main
 * thread and let the banner react through interacted.
 */
package com.mivivia.ssp.ads.banner.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.safedk.android.utils.Logger;
import com.mivivia.ssp.ads.banner.AdErrorCode;
import com.mivivia.ssp.ads.banner.request.AdRequestHandler;
import com.mivivia.ssp.ads.banner.interstitial.MiviViaInterstitial;
import com.mivivia.ssp.ads.core.SdkConfig;
import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.StringUtils;
import com.mivivia.ssp.ads.core.device.ViewVisibility;
import com.mivivia.ssp.ads.core.device.WebViewLifecycle;
import com.mivivia.ssp.ads.core.response.Ad;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class CreativeWebView
  extends WebView
  implements AdVisual
{
  /**
   * Owning banner; supplies the context, ad type, receiver and interaction hook.
   */
  public BaseBanner banner;
  private int creativeHeight;
  private int creativeWidth;
  /**
   * Set by onLoadFailed; blocks any later success report and makes MiviViaBanner.show skip this
   * view.
   */
  private boolean failed = false;
  protected Ad response;
  private int orientation;
  
  /**
   * True after the first success report.
   */
  boolean loaded;
  AdRequestHandler listener;

  public CreativeWebView(BaseBanner pBanner, AdRequestHandler aListener)
  {
    super(new MutableContextWrapper(pBanner.getContext()));
    banner = pBanner;
    listener = aListener;
    // Overwrites the shared user agent with this WebView's own value.
    SdkConfig.getInstance().userAgent = getSettings().getUserAgentString();

    WebSettings settings = getSettings();
    // JavaScript, and autoplay without a user gesture, let scripted and media creatives run, while
    // the file and content access settings below are switched off.
    settings.setJavaScriptEnabled(true);
    settings.setLoadsImagesAutomatically(true);

    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setUseWideViewPort(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setAllowFileAccessFromFileURLs(false);

    setHorizontalScrollBarEnabled(false);
    setHorizontalScrollbarOverlay(false);

    setVerticalScrollBarEnabled(false);
    setVerticalScrollbarOverlay(false);

    setWebViewClient(new CreativeClient());
  }

  private void setCreativeHeight(int pHeight)
  {
    creativeHeight = pHeight;
  }

  private void setCreativeWidth(int pWidth)
  {
    creativeWidth = pWidth;
  }

  /**
   * Resumes only when both values are VISIBLE; e.g. a visible window with the view GONE pauses
   * rendering.
   */
  private void setRenderingActive(int windowVisibility, int visibility)
  {
    if ((windowVisibility == View.VISIBLE) && (visibility == View.VISIBLE))
      WebViewLifecycle.resumeWebView(this);
    else
      WebViewLifecycle.pauseWebView(this);
  }

  /**
   * Every local failure, from a null ad to an SSL error, is reported as INCORRECT_RESPONSE.
   */
  protected final void onLoadFailed() {
    this.failed = true;
    if (this.listener != null) {
      this.listener.onFailure(AdErrorCode.INCORRECT_RESPONSE);
    }
  }

  public final void loadAd(Ad ad)
  {
    // A null ad fails before anything is set; the size is stored before the empty-markup check, so
    // it survives that failure.
    if (ad == null) {
      onLoadFailed();
      return;
    }
    String htmlBuff = ad.markup;
    setCreativeHeight(ad.height);
    setCreativeWidth(ad.width);
    if (StringUtils.isNullOrEmpty(htmlBuff)) {
      onLoadFailed();
      return;
    }
    DebugLogger.logInfo("MiviVia", "loading ad content");
    HashMap extras = ad.extras;

    // Orientation becomes landscape only when extras maps "orientation" to "h", otherwise portrait.
    // It stays 0 when extras is empty.
    if (!extras.isEmpty()) {
      orientation = extras.containsKey("orientation") && extras.get("orientation").equals("h")
          ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
    response = ad;
    DisplayMetrics metrics = banner.getContext().getResources().getDisplayMetrics();
    float density = metrics.density;
    // Ad sizes are in dp: 320x50 at density 2.0 gives 640x100 px, and at 1.5 gives 480x75; the int
    // cast drops any fraction.
    int height = (int)(ad.height * density);
    int width = (int)(ad.width * density);

    setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

    // Base64 keeps characters such as '#' and '%' from being read as URL syntax.
    loadData(Base64.encodeToString(htmlBuff.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    return;
  }

  final boolean openInBrowser(String pUrl)
  {
    // FLAG_ACTIVITY_NEW_TASK is needed when the banner's context is not an Activity. Returns false
    // when no app handles the URL.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      startActivityLogged(banner.getContext(), intent);
      // Interstitials are told that the browser was opened.
      if ((banner instanceof MiviViaInterstitial)) {
        ((MiviViaInterstitial)banner).browserLaunched();
      }
      return true; } catch (ActivityNotFoundException e) {
    }
    DebugLogger.logWarn("MiviVia", "ActivityNotFound");
    return false;
  }

  /**
   * Logs the call, returns on a null intent, then starts the activity with the given context.
   */
  public static void startActivityLogged(Context context, Intent intent) {
	    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
	    if (intent == null) return;
	    context.startActivity(intent);
	}

  public final int getAdHeight()
  {
    return creativeHeight;
  }

  public final int getOrientation() {
    return orientation;
  }

  /**
   * Wraps this view for the listener; release on the wrapper destroys the view.
   */
  final AdDisplay getAdResponse() {
    return new AdDisplay() {
      public final AdType getMimeType() {
        return banner.getMimeType();
      }

      public final AdVisual getVisual() {
        return CreativeWebView.this;
      }

      public final Ad getResponse() {
        return response;
      }

      public final void release() {
        destroy();
      }
    };
  }

  public final int getAdWidth()
  {
    return creativeWidth;
  }

  public final View getView()
  {
    return this;
  }

  public final boolean isFailed()
  {
    return failed;
  }

  public final void onVisibilityChanged(View changedView, int visibility)
  {
    super.onVisibilityChanged(changedView, visibility);
    // Each visibility callback combines its new value with the other current one, so a change to
    // either re-evaluates rendering.
    setRenderingActive(getWindowVisibility(), visibility);
  }

  protected final void onWindowVisibilityChanged(int visibility)
  {
    super.onWindowVisibilityChanged(visibility);
    setRenderingActive(visibility, getVisibility());
  }

  public final void release()
  {
    destroy();
  }

  /**
   * Detaches from the parent before destroying; an IllegalArgumentException from the WebView is
   * logged and ignored, and child views are removed afterwards.
   */
  public final void destroy()
  {
    ViewVisibility.removeFromParent(this);
    try
    {
      super.destroy();
    }
    catch (IllegalArgumentException illegalArgException)
    {
      DebugLogger.logVerbose("MiviVia", "Error destroying WebView ", illegalArgException);
    }
    removeAllViews();
  }

  final class CreativeClient extends WebViewClient
  {
    CreativeClient()
    {
    }

    /**
     * onPageFinished can fire more than once, so loaded makes the success report happen only once,
     * and never after a failure was reported.
     */
    public final void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      if (!loaded && !failed)
      {
        DebugLogger.logInfo("MiviVia", "Ad Loaded");
        if (listener != null) {
          listener.onDisplay(getAdResponse());
        }
        loaded = true;
      }
    }

    /**
     * Only logged: a load error does not mark the ad failed, so onPageFinished can still report
     * success.
     */
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      DebugLogger.logWarn("MiviVia", "error loading url: " + failingUrl + ";error: " + description);
    }

    /**
     * Marks the ad failed and reports it, so a later onPageFinished reports nothing.
     */
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      onLoadFailed();
      DebugLogger.logWarn("MiviVia", "ssl error: " + error.getPrimaryError() + ";url= " + error.getUrl());
    }

    /**
     * javascript: URLs return false and stay in the WebView; every other URL opens outside, and
     * returning true keeps the WebView from navigating to it.
     */
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      DebugLogger.logVerbose("MiviVia", "Redirecting to: " + url);
      if (url.startsWith("javascript:")) {
        return false;
      }

      CreativeWebView.this.openInBrowser(url);
      // The click is tracked at once, onAdClicked is posted to the banner's handler, and
      // interacted lets the banner react, e.g. MiviViaBanner clears its parent unless in
      // mediation.
      if (banner != null)
      {
        final BaseBanner.AdViewReceiver r = banner.getAdViewReceiver();
        r.owner.trackClick();
        r.handler.post(new Runnable()
        {
          public final void run() {
            if (r.owner.miviViaListener != null) {
              DebugLogger.logDebug("MiviVia", "Ad Clicked");
              r.owner.miviViaListener.onAdClicked();
            }
          }
        });
        banner.interacted();
      }
      return true;
    }
  }
}
