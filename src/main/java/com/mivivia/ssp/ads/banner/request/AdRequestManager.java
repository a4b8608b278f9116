/*
 * Runs one ad request for an AdView and turns the reply into a rendered creative or an error
 * posted to the view's receiver. requestAd starts an AdHttpTask with this manager as its handler,
 * and onResponse keeps the returned ad list and tries its head. An ad that is not from rtb, not in
 * banner format, or has no markup goes to onFailure, which tries the next pending ad. The list is
 * walked this way until an ad is handed to the web view, or the list runs out and the error is
 * posted. destroy cuts all links, after which errors are dropped and displayed ads are released.
 */
package com.mivivia.ssp.ads.banner.request;

import com.mivivia.ssp.ads.banner.AdErrorCode;
import com.mivivia.ssp.ads.banner.views.AdDisplay;
import com.mivivia.ssp.ads.banner.views.AdView;
import com.mivivia.ssp.ads.banner.views.BaseBanner;
import com.mivivia.ssp.ads.banner.views.BaseBanner.AdViewReceiver;
import com.mivivia.ssp.ads.banner.views.CreativeWebView;
import com.mivivia.ssp.ads.banner.views.LoadNotifier;
import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.query.AdQueryParams;
import com.mivivia.ssp.ads.core.request.AdRequestTask;
import com.mivivia.ssp.ads.core.response.Ad;
import com.mivivia.ssp.ads.core.response.AdResponse;

import java.util.LinkedList;
import java.util.concurrent.RejectedExecutionException;

public final class AdRequestManager implements AdRequestHandler {
    
    private AdView adView;
    private LinkedList<Ad> pendingAds;
    /**
     * Kept so destroy can cancel the HTTP task.
     */
    AdRequestTask request;
    
    public  AdRequestManager(AdView adView) {
        this.adView = adView;
    }
    
    private void handleBid(AdView adView, Ad ad) {
        // Every AdView handled here must be a BaseBanner, or this cast throws ClassCastException.
        BaseBanner banner = (BaseBanner) adView;
        if (ad.markup != null) {
            if ("banner".equalsIgnoreCase(ad.format)) {
                renderBid(banner, ad);
            } else { 
                DebugLogger.logError("MiviVia", "not banner: " + ad.format);
                onFailure(AdErrorCode.INTERNAL_ERROR);
            } 
        } else {
            onFailure(AdErrorCode.NO_FILL);
        }
    }
    
    private void renderBid(BaseBanner adView, Ad ad) {
        CreativeWebView view = new CreativeWebView(adView, this);
        view.loadAd(ad);
    }
    
    /**
     * Takes the next pending ad and shows it if it comes from RTB.
     */
    private void showRtbBid() {
        AdView adView = this.adView; 
        if (adView != null && pendingAds != null && !pendingAds.isEmpty()) {
            Ad ad = pollBid();
            // The source is compared case-insensitively, so "RTB" also passes. pollBid has already
            // removed a rejected ad, so onFailure moves on to the next one.
            if ("rtb".equalsIgnoreCase(ad.source)) {
                handleBid(adView, ad);
            } else {
                DebugLogger.logError("MiviVia", "not rtb");
                onFailure(AdErrorCode.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public final void requestAd() {
        // The AdHttpTask constructor may already call notifyError and cancel itself, for example
        // when the network is down, or after destroy, when the parameters are null.
        request = new AdHttpTask(this);
        try {
            request.startRequest();
        } catch (RejectedExecutionException reE) {
            DebugLogger.logError("MiviVia", "Concurrent Ad Request: " + reE.getMessage());
        } catch (Exception e) {
            DebugLogger.logError("MiviVia", "Ad request Error: " + e.getMessage());
        }
    }

    @Override
    public final void onResponse(AdResponse adResponse) {
        DebugLogger.logError("MiviVia", "ad response received");
        // A null response, a null list or an empty list all count as no fill.
        boolean success = (adResponse != null && adResponse.ads != null && !adResponse.ads
                .isEmpty());
        if (adView != null && success) {
            pendingAds = adResponse.ads;
            showRtbBid();
            return;
        } else {
            DebugLogger.logWarn("MiviVia", "no ads to show");
            notifyError(AdErrorCode.NO_FILL);
        }
    }
    
    private Ad pollBid() {
        // getFirst throws NoSuchElementException on an empty list, so callers check isEmpty before
        // calling this.
        if (pendingAds != null && pendingAds.getFirst() != null) {
            return pendingAds.removeFirst();
        }
        return null;
    }
    
    @Override
    public final void onFailure(int errorCode) {
        // Falls back to the next ad before giving up, so one bad bid does not fail the whole
        // response; only the last failure's code reaches the view.
        if (pendingAds != null && !pendingAds.isEmpty()) {
            showRtbBid();
        } else {
            notifyError(errorCode);
        }
    }

    @Override
    public final void notifyError(int errorCode) {
        AdView adView = this.adView;
        if (adView != null) {
            adView.getAdViewReceiver().postFailure(errorCode);
        }
    }
    
    @Override
    public final void destroy() {
        if (request != null) {
            request.cancelRequest();
            request = null;
        }
        // Once adView is null, later notifyError calls do nothing, onDisplay releases its ad, and
        // getQueryParameters returns null.
        pendingAds = null;
        if (adView != null) {
            adView = null;
        }
    }

    @Override
    public final void onDisplay(AdDisplay ad) {
        AdView adView = this.adView;
        if(adView != null) {
            AdViewReceiver receiver = adView.getAdViewReceiver();
            // Only BANNER and INTERSTITIAL are delivered, posted to the receiver's handler through
            // a LoadNotifier; any other type becomes INTERNAL_ERROR.
            if (ad.getMimeType().equals(AdType.BANNER) ||
                    ad.getMimeType().equals(AdType.INTERSTITIAL)) {
                receiver.handler.post(new LoadNotifier(receiver, ad));
            } else {
                DebugLogger.logError("MiviVia", "Unknown MIME:" + ad.getMimeType());
                receiver.postFailure(AdErrorCode.INTERNAL_ERROR);
            }
        } else {
            // After destroy there is no view to show the ad in, so its resources are released
            // here.
            ad.release();
        }
    }

    @Override
    public final AdQueryParams getQueryParameters() {
        return adView != null ? adView.getQueryParameters() : null;
    }
}
