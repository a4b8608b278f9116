package com.mivivia.ssp.ads.core.network;

/**
 * The outcome of one UrlHitTask request.
 */
public final class HttpResult {
    /**
     * True for a 2xx status.
     */
    public final boolean success;

    public HttpResult(boolean success) {
        this.success = success;
    }
}
