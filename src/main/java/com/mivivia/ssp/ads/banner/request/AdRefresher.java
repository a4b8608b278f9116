/*
 * Drives when an ad view asks for ads, either once or repeatedly at a fixed period. start and stop
 * move a three-state machine of STOPPED, SINGLE_REQUEST and AUTO_REFRESH. Scheduled RefreshTasks
 * run on a small pool but only post an empty message, so the actual request is made in
 * RefreshHandler on the handler's Looper thread. Each fire builds a fresh AdRequestManager, kept
 * in currentRequest so stop can destroy it. lastRequestTime and lastStopTime let a restart resume
 * the period rather than wait a full interval.
 */
package com.mivivia.ssp.ads.banner.request;

import android.os.Handler;
import android.os.Message;

import com.mivivia.ssp.ads.banner.AdErrorCode;
import com.mivivia.ssp.ads.banner.views.AdView;
import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.DebugLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Schedules one-shot or periodically refreshing ad requests for an ad view.
 */

public final class AdRefresher {
    
    private ScheduledExecutorService executor;
    final AdView adView;
    /**
     * Created in the constructor with Handler's no-argument constructor, so an AdRefresher must be
     * built on a thread with a Looper, and its messages are handled on that thread.
     */
    final RefreshHandler handler;
    AdRequestHandler currentRequest;
    
    // Values are in milliseconds.
    
    private int refreshInterval = -1;
    /**
     * Both timestamps come from System.currentTimeMillis and stay -1 until first set; start uses
     * them only when both have been set.
     */
    public long lastRequestTime = -1;
    public long lastStopTime = -1;
    
    /**
     * The state machine enum.
     */
    public static enum RefreshState {
        SINGLE_REQUEST, AUTO_REFRESH, STOPPED,
    }

    final class RefreshTask implements Runnable {
        
        @Override
        public final void run() {
            handler.sendEmptyMessage(0);
        }
    }

    static final class RefreshHandler extends Handler {

        /**
         * Weak so that a queued message does not keep the refresher, and through it the view,
         * alive.
         */
        private final WeakReference<AdRefresher> refresher;

        RefreshHandler(final AdRefresher refresher) {
            this.refresher = new WeakReference<AdRefresher>(refresher);
        }

        @Override
        public final synchronized void handleMessage(final Message msg) {
            final AdRefresher r = refresher.get();
            // A message for a collected refresher or for a view that is not ready is dropped, with
            // no request and no error.
            if (r != null && r.adView.isReadyToRequest()) {
                // We will do a request
                r.lastRequestTime = System.currentTimeMillis();
                final AdType mimeType = r.adView.getMimeType();
                if (mimeType.equals(AdType.INTERSTITIAL) ||
                        mimeType.equals(AdType.BANNER)) {
                    // Stored so stop can destroy the request that is still in flight.
                    r.currentRequest = new AdRequestManager(r.adView);
                    r.currentRequest.requestAd();
                } else {
                    r.adView.getAdViewReceiver().postFailure(AdErrorCode.UNSUPPORTED_MIME);
                }
            }
        }
    }

    private RefreshState state = RefreshState.STOPPED;

    public AdRefresher(final AdView adView) {
        this.adView = adView;
        handler = new RefreshHandler(this);
    }

    private void ensureExecutor() {
        if (executor == null) {
            // Rebuilt lazily because shutdownExecutor discards the pool on every stop.
            executor = Executors.newScheduledThreadPool(2);
        }
    }

    /**
     * This method throws away currently pending refreshes.
     */
    private void shutdownExecutor() {
        if (executor == null) {
            return;
        }

        // shutdownNow drops scheduled one-shot and periodic tasks; a message already posted to the
        // handler can still fire afterwards.
        executor.shutdownNow();
        try {
            // Waits at most one refresh interval; with the default -1 or 0 the wait is not
            // positive and returns immediately.
            executor.awaitTermination(refreshInterval, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
            // Ignored deliberately.
        } finally {
            executor = null;
        }
    }

    /**
     * Stops all refresh activity.
     */
    public final void stop() {
        
        // Destroy the current request, if any.
        if (currentRequest != null) {
            currentRequest.destroy();
            currentRequest = null;
        }
        shutdownExecutor();
        DebugLogger.logDebug("MiviVia", "stopped request");
        lastStopTime = System.currentTimeMillis();
        state = RefreshState.STOPPED;
    }

    public final void setRefreshInterval(final int interval) {
        // Restarts only when the value changes while running, so the new period takes effect; when
        // stopped, the value is simply stored for the next start.
        final boolean intervalChanged = this.refreshInterval != interval;
        this.refreshInterval = interval;
        if (intervalChanged && !state.equals(RefreshState.STOPPED)) {
            DebugLogger.logDebug("MiviVia", "New Refresh time: " + this.refreshInterval);
            stop();
            start();
        }
    }

    /**
     * Starts/resumes the ad request/refreshing. If previously set the interval
     * is honored automatically.
     */
    public final void start() {
        
        DebugLogger.logDebug("MiviVia", "start request");
        ensureExecutor();

        switch (state) {
            case STOPPED:
                if (refreshInterval <= 0) {
                    DebugLogger.logVerbose("MiviVia", "one shot ad");
                    // An interval of 0 or less means a single request, fired as soon as the pool
                    // runs the task.
                    executor.schedule(new RefreshTask(), 0, TimeUnit.SECONDS);
                    state = RefreshState.SINGLE_REQUEST;
                } else {
                    DebugLogger.logVerbose("MiviVia", "auto refreshing");
                    long initialRequestTime = 0; // The amount of time in the
                                                 // future
                                                 // to do the first request.
                    if (lastStopTime != -1 && lastRequestTime != -1) {
                        // Resumes the period. With an interval of 30000, a request at 100000 and a
                        // stop at 110000, 10000 ms had passed, so the first request comes 20000 ms
                        // after start. A stop 45000 ms after the request gives max(0, -15000) = 0.
                        initialRequestTime = Math.max(0, refreshInterval
                                - (lastStopTime - lastRequestTime)); // Don't
                                                                     // ask for
                                                                     // negative
                                                                     // values.

                        // Never wait longer than one interval.
                        initialRequestTime = Math.min(refreshInterval, initialRequestTime); 
                    }
                    // Repeats every refreshInterval ms after the initial delay. The min above
                    // matters when a request was recorded after the stop: an elapsed time of -5000
                    // would give 35000, which is capped to 30000.
                    executor.scheduleAtFixedRate(new RefreshTask(), initialRequestTime, refreshInterval,
                            TimeUnit.MILLISECONDS);
                    state = RefreshState.AUTO_REFRESH;
                }
                break;
            case SINGLE_REQUEST:
                // Each start while in SINGLE_REQUEST queues another immediate request without
                // changing state.
                executor.schedule(new RefreshTask(), 0, TimeUnit.SECONDS);
                break;

            // AUTO_REFRESH lands here, so the running schedule is kept as it is.
            default:
                break;
        }
    }
}
