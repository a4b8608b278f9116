package com.mivivia.ssp.ads.core.request;

/**
 * One ad request that can be started and cancelled.
 */
public interface AdRequestTask {
    void startRequest();

    void cancelRequest();
}
