package com.mivivia.ssp.ads.banner.interstitial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.safedk.android.utils.Logger;
import com.mivivia.ssp.ads.banner.views.AdVisual;
import com.mivivia.ssp.ads.banner.views.BaseBanner;
import com.mivivia.ssp.ads.core.AdSize;
import com.mivivia.ssp.ads.core.MiviViaListener;
import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Full-screen ad that queues received visuals and shows the oldest unexpired one in
 * MiviViaInterstitialActivity. Entries older than AD_LIFESPAN are dropped.
 */
public class MiviViaInterstitial extends BaseBanner {

    static final long AD_LIFESPAN = 60000L; // 60 sec
    static final String KEY_CLOSE_BUTTON_TIME = "close_button_time";
    static final String KEY_AD_TIME = "ad_time";
    /**
     * Hands this instance to the activity, since a view cannot travel in an Intent. It is cleared
     * when the activity cannot be started and on destroy().
     */
    static MiviViaInterstitial sInterstitialView;
    private boolean closeOnClick = true;
    private long showCloseButtonAfter = 0;
    private Queue<InterstitialEntry> interstitialQueue = new LinkedList<>();
    private BrowserLaunchListener browserLaunchListener = null;
    protected boolean isDestroyed = false;
    protected boolean isPaused = false;

    public MiviViaInterstitial(Context context) {
        super(context);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        requestScheduler.setRefreshInterval(-1);
        queryParameters.adType = AdType.INTERSTITIAL;
    }

    /**
     * Left empty because queued visuals are displayed by the activity, not laid out in this view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void interacted() {
    }

    /**
     * Sets the ad size
     */
    public void setAdSize(int width, int height) {
        queryParameters.adSize = new AdSize(width, height);
        queryParameters.autoSize = false;
    }

    /**
     * Loads an interstitial at earliest
     * returns true if an ad fetch was attempted
     */
    @Override
    public boolean load() {
        DebugLogger.logDebug("MiviVia", "load interstitial");
        if(!isReadyToRequest()) {
            return false;
        }

        // Pending requests are cancelled first so that only the fetch started here stays
        // outstanding.
        if (requestScheduler != null) {
            requestScheduler.stop();
            requestScheduler.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets up interstitial using given siteId, with fixed width, height and listener
     */
    public void setUp(final String siteId, final int w, final int h, final MiviViaListener listener) {
        setSiteId(siteId);
        setAdSize(w, h);
        setMiviViaListener(listener);
    }

    /**
     * returns true if a valid (not expired) interstitial is queued
     * might have side effects of removing any expired interstitial from the interstitialQueue
     */
    private boolean isValidAdAvailable(final long currentTime) {
        ArrayList<InterstitialEntry> removeList = new ArrayList<>();
        boolean found = false;
        for (InterstitialEntry entry : interstitialQueue) {
            // A negative age means the clock moved back since queuing, so such an entry counts as
            // invalid too.
            if (entry != null && (currentTime - entry.getTime() <= AD_LIFESPAN) && (currentTime - entry.getTime() >= 0)) {
                found = true;
                break;
            }
            removeList.add(entry);
        }
        for(InterstitialEntry entry : removeList) {
            interstitialQueue.remove(entry);
        }
        return found;
    }

    /**
     * returns true if an interstitial is ready to be shown.
     */
    public boolean isReady() {
        return isValidAdAvailable(System.currentTimeMillis());
    }

    /**
     * Shows the current interstitial if available.
     * returns the number of valid (not expired) interstitial ready to show (after showing current).
     * returns 0 if no interstitial is available.
     */
    public int show() {
        long currentTime = System.currentTimeMillis();

        if(!isValidAdAvailable(currentTime) || isDestroyed) {
            DebugLogger.logWarn("MiviVia", "No interstitial to show");
            return interstitialQueue.size();
        }

        final Intent intent = new Intent(getContext(), MiviViaInterstitialActivity.class);
        // The activity measures expiry from this time rather than from its own start, so it picks
        // the same entry that was checked here.
        intent.putExtra(KEY_AD_TIME, currentTime);
        intent.putExtra(KEY_CLOSE_BUTTON_TIME, showCloseButtonAfter);
        // Must be set before starting the activity, because its onCreate() reads it.
        sInterstitialView = this;

        try {
            startActivityLogged(getContext(), intent);
        } catch (ActivityNotFoundException anfe) {
            sInterstitialView = null;

            DebugLogger.logError("MiviVia", "Nowhere to show Interstitial: " + anfe);
            return interstitialQueue.size();
        }

        if (!StringUtils.isNullOrEmpty(impressionTracker)) {
            trackImpression();
        }

        // the activity consumes one queued interstitial
        return interstitialQueue.size() - 1;
    }

    @Override
    public AdType getMimeType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public boolean isBanner() {
        return false;
    }

    @Override
    public boolean isInterstitial() {
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        DebugLogger.logDebug("MiviVia", "Destroy interstitial");
        if (requestScheduler != null) {
            requestScheduler.stop();
        }
        // Clearing both the queue and the static reference keeps a later activity from attaching
        // this instance.
        interstitialQueue.clear();
        sInterstitialView = null;
    }

    @Override
    public void show(final AdVisual visual) {
        if (!this.checkVisual(visual)) {
            return;
        }

        // Only the last visual is remembered, and queued ones leave from the front, so an empty
        // queue means it was dropped or taken; one taken is destroyed by the activity showing it.
        if (this.prevVisual != null && interstitialQueue.isEmpty() && this.prevVisual.getView().getParent() == null) {
            this.prevVisual.destroy();
        }

        if (isDestroyed || isPaused) {
            if (visual != null) {
                visual.destroy();
            }
            return;
        }

        this.prevVisual = visual;
        // Queue time is what AD_LIFESPAN is measured against.
        interstitialQueue.add(new VisualEntry(visual, System.currentTimeMillis()));
    }

    @Override
    public void onPause() {
        isPaused = true;
    }

    @Override
    public void onResume() {
        isPaused = false;
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
    }

    private boolean checkVisual(AdVisual adVisual) {
        if (adVisual == null || adVisual.isFailed()) {
            DebugLogger.logError("MiviVia", "Invalid visual");
            return false;
        }
        return true;
    }

    public void setCloseOnClick(boolean closeOnClick) {
        this.closeOnClick = closeOnClick;
    }

    public boolean shouldCloseOnClick() {
        return closeOnClick;
    }

    /**
     * @param showCloseButtonAfter time in milliseconds
     */
    public void setShowCloseButtonAfter(int showCloseButtonAfter) {
        this.showCloseButtonAfter = showCloseButtonAfter;
    }

    public long getShowCloseButtonAfter() {
        return showCloseButtonAfter;
    }

    Queue<InterstitialEntry> getInterstitialQueue() {
        return interstitialQueue;
    }

    void setBrowserLaunchListener(final BrowserLaunchListener browserLaunchListener) {
        this.browserLaunchListener = browserLaunchListener;
    }

    public void browserLaunched() {
        if(browserLaunchListener != null) {
            browserLaunchListener.onBrowserLaunched();
        }
    }

    /**
     * Returns without starting anything when intent is null.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
