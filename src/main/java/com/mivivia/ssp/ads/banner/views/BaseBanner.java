/*
 * Base FrameLayout for ad views: it owns the query parameters, the refresh scheduler and the
 * main-thread receiver that delivers results to the app listener. init builds these when the view
 * is constructed, and load checks the site id and size before restarting the scheduler. Once an ad
 * is shown, its impression and click tracker URLs are kept in fields; each is sent once, or stored
 * for later when the network is down, and then cleared. Subclasses supply the display step through
 * show, plus the lifecycle and interaction hooks.
 */
package com.mivivia.ssp.ads.banner.views;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mivivia.ssp.ads.banner.AdErrorCode;
import com.mivivia.ssp.ads.banner.request.AdRefresher;
import com.mivivia.ssp.ads.core.SdkConfig;
import com.mivivia.ssp.ads.core.MiviViaListener;
import com.mivivia.ssp.ads.core.network.HttpResult;
import com.mivivia.ssp.ads.core.network.TrackerStore;
import com.mivivia.ssp.ads.core.network.UrlHitTask;
import com.mivivia.ssp.ads.core.query.AdQueryParams;
import com.mivivia.ssp.ads.core.device.AdRequestUtils;
import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.StringUtils;
import com.mivivia.ssp.ads.core.device.ViewVisibility;

public abstract class BaseBanner
  extends FrameLayout
  implements AdView
{
  /**
   * Size, id and type of the last shown ad, written by LoadNotifier through the package setters.
   */
  int adHeight;
  String adId = "";
  int adWidth;
  /**
   * Pending tracker URLs; null or empty means there is nothing left to send.
   */
  protected String clickTracker;
  protected String impressionTracker;
  /**
   * The visual shown last; destroy and the subclass show release it before it is replaced.
   */
  protected AdVisual prevVisual;
  protected AdQueryParams queryParameters;
  protected AdRefresher requestScheduler;
  MiviViaListener miviViaListener;
  /**
   * Field initializers run before the constructor body, so this handler already exists when init
   * builds the receiver.
   */
  final Handler uiHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by load when the window is not visible, so the subclass's first layout does not hide the
   * view.
   */
  boolean loadInBg = false;
  private int adType;
  private AdViewReceiver adViewReceiver;
  /**
   * Own attach flag, used by isAdViewAttachedToWindow below API 19.
   */
  private boolean isAttachedToWindow = false;

  protected BaseBanner(Context context)
  {
    this(context, null, 0);
  }

  protected BaseBanner(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public void destroy()
  {
    DebugLogger.logDebug("MiviVia", "Destroy View");
    if (this.prevVisual != null)
    {
      this.prevVisual.destroy();
      this.prevVisual = null;
    }
    if (this.requestScheduler != null) {
      this.requestScheduler.stop();
    }
  }

  public int getAdType()
  {
    return this.adType;
  }

  public BaseBanner.AdViewReceiver getAdViewReceiver()
  {
    return this.adViewReceiver;
  }

  public AdQueryParams getQueryParameters()
  {
    return this.queryParameters;
  }

  /**
   * Sends the URL in a background task with the shared user agent; success is only logged and
   * failures are silent.
   */
  void hitUrl(final String url)
  {
    new UrlHitTask(SdkConfig.getInstance().userAgent) {
      public final String getUrl()
      {
        return url;
      }

      public final void onPostExecute(HttpResult result)
      {
        if ((result != null) && (result.success)) {
          DebugLogger.logDebug("MiviVia", "Successfully hit: " + url);
        }
      }
    }
    .execute(new Void[0]);
  }

  /**
   * A throwaway WebView is created only to read the default user agent, then destroyed. If
   * creating it throws, the user agent falls back to empty. The scheduler is built last, once
   * queryParameters exists.
   */
  protected void init(Context context, AttributeSet attrs)
  {
    this.adViewReceiver = new AdViewReceiver(this.uiHandler);
    this.queryParameters = new AdQueryParams(context);
    this.adType = 0;
    // Only the first banner created sets the logger's context; later ones keep it.
    if (DebugLogger.appContext == null) {
      DebugLogger.appContext = getContext().getApplicationContext();
    }
    try
    {
      WebView w = new WebView(context);
      WebSettings settings = w.getSettings();
      SdkConfig.getInstance().userAgent = settings.getUserAgentString();
      w.destroy();
      DebugLogger.logVerbose("MiviVia", "UA: " + SdkConfig.getInstance().userAgent);
    }
    catch (Exception e) {
      SdkConfig.getInstance().userAgent = "";
      DebugLogger.logError("MiviVia", " Exception: " + e.getMessage());
    }
    SdkConfig.getInstance().packageName = context.getApplicationContext().getPackageName();
    setPadding(0, 0, 0, 0);
    this.requestScheduler = new AdRefresher(this);
  }

  public abstract void interacted();

  /**
   * API 19 and up asks the view itself; older versions rely on the flag kept by the attach and
   * detach callbacks.
   */
  boolean isAdViewAttachedToWindow()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return isAttachedToWindow();
    }
    return this.isAttachedToWindow;
  }

  public abstract boolean isBanner();

  public abstract boolean isInterstitial();

  /**
   * Checks the site id first, then the size; for example a 320x0 size fails with "Ad size is
   * required", and a missing site id is the only error logged even when the size is missing too.
   */
  public boolean isReadyToRequest()
  {
    AdQueryParams queryParams = this.queryParameters;
    String errorMsg;
    if (StringUtils.isNullOrEmpty(queryParams.siteId))
    	errorMsg = "SITE_ID not found";
    else if ((queryParams.adSize == null) || (queryParams.adSize.width <= 0) || (queryParams.adSize.height <= 0)) {
    	errorMsg = "Ad size is required";
    }
    else {
      return true;
    }
    
    DebugLogger.logError("MiviVia", errorMsg);
    return false;
  }
  
  /**
   * Clears the scheduler's last request and stop times to -1 before starting it again; returns
   * false when the parameters are incomplete or there is no scheduler.
   */
  public boolean load()
  {
    if (!isReadyToRequest()) {
      return false;
    }
    if (this.requestScheduler != null)
    {
      this.requestScheduler.stop();
      this.requestScheduler.lastRequestTime = -1L;
      this.requestScheduler.lastStopTime = -1L;
      this.requestScheduler.start();
      // A load made while the window is hidden sets loadInBg, which the subclass's first layout
      // reads to skip hiding the view.
      if (getWindowVisibility() != View.VISIBLE) {
        this.loadInBg = true;
      }
      return true;
    }
    return false;
  }

  void makeInvisible()
  {
    if (getVisibility() != View.GONE) {
      setVisibility(View.GONE);
    }
  }

  void makeVisible()
  {
    if (getVisibility() != View.VISIBLE) {
      setVisibility(View.VISIBLE);
    }
  }

  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    this.isAttachedToWindow = true;
    // An impression left waiting by an ad that finished loading before the view was attached is
    // sent here.
    if ((getMimeType().equals(AdType.BANNER)) && (!StringUtils.isNullOrEmpty(this.impressionTracker)))
    {
      trackImpression();
      return;
    }
  }

  public abstract void onDestroy();

  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    this.isAttachedToWindow = false;
  }

  public abstract void onPause();

  public abstract void onResume();

  void setAdHeight(int adHeight)
  {
    this.adHeight = adHeight;
  }

  void setAdId(String adId)
  {
    this.adId = adId;
  }

  void setAdType(int adType)
  {
    this.adType = adType;
  }

  void setAdWidth(int adWidth)
  {
    this.adWidth = adWidth;
  }

  public void setSiteId(String siteId)
  {
    DebugLogger.logDebug("MiviVia", "site id: " + siteId);
    this.queryParameters.siteId = siteId;
  }

  public void setMiviViaListener(MiviViaListener listener)
  {
    this.miviViaListener = listener;
  }

  protected abstract void show(AdVisual visual);

  /**
   * Sends the click URL once, or stores it with TrackerStore when offline; clearing the field
   * makes later clicks on the same ad send nothing.
   */
  void trackClick()
  {
    if (!StringUtils.isNullOrEmpty(this.clickTracker))
    {
      if (AdRequestUtils.isNetworkAvailable(getContext())) {
        hitUrl(this.clickTracker);
      } else {
        TrackerStore.getInstance(SdkConfig.getInstance().userAgent).store(this.clickTracker, getContext());
      }
      this.clickTracker = null;
      return;
    }
  }

  protected void trackImpression()
  {
    synchronized (this.impressionTracker)
    {
      if (!StringUtils.isNullOrEmpty(this.impressionTracker))
      {
        if (AdRequestUtils.isNetworkAvailable(getContext()))
        {
          // The visibility query is appended only when sending now; a stored URL goes without it.
          String visibilityInfo = new ViewVisibility().buildVisibilityQuery(this);
          this.impressionTracker += visibilityInfo;
          hitUrl(this.impressionTracker);
        }
        else
        {
          TrackerStore.getInstance(SdkConfig.getInstance().userAgent).store(this.impressionTracker, getContext());
        }
        // Cleared so that attach and load cannot both send the same impression.
        this.impressionTracker = null;
        return;
      }
    }
  }

  /**
   * Delivers results to the app listener on the handler's thread; owner is the enclosing banner.
   */
  public final class AdViewReceiver
  {
    public Handler handler;
    final BaseBanner owner;

    public AdViewReceiver(Handler h)
    {
      this.handler = h;
      this.owner = BaseBanner.this;
    }

    /**
     * Maps the error code to a message, e.g. NETWORK_ERROR gives "Network error" and any unknown
     * code gives "Something went wrong"; nothing happens when no listener is set.
     */
    public final void postFailure(final int adErrorCode)
    {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          if (BaseBanner.this.miviViaListener != null)
          {
            String msg;
            if (adErrorCode == AdErrorCode.INCORRECT_RESPONSE) {
              msg = "Incorrect Ad response";
            } else if (adErrorCode == AdErrorCode.INVALID_REQUEST) {
              msg = "invalid request";
            } else if (adErrorCode == AdErrorCode.NETWORK_ERROR) {
              msg = "Network error";
            } else if (adErrorCode == AdErrorCode.NO_AD_RESPONSE) {
              msg = "No Ad Response";
            } else {
              msg = "Something went wrong";
            }
            BaseBanner.this.miviViaListener.onAdRequestFailed(msg);
          }
        }
      });
    }
  }
}
