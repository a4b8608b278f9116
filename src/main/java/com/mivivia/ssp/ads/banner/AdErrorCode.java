package com.mivivia.ssp.ads.banner;

/**
 * Error codes handed to BaseBanner.AdViewReceiver.postFailure, which maps them to listener
 * messages.
 */
public final class AdErrorCode {
    public static final int INCORRECT_RESPONSE = 1;
    public static final int INVALID_REQUEST = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int NO_AD_RESPONSE = 4;
    public static final int INTERNAL_ERROR = 5;
    public static final int UNSUPPORTED_MIME = 6;
    public static final int NO_FILL = 7;
}
