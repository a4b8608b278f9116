package com.mivivia.ssp.ads.core.request;

/**
 * One ad request that can be started and cancelled.
 */
public interface AdRequest2 {
    void startRequest();

    void cancelRequest();
}
