/*
 * Holds, in one lazily created instance, the device, network and app values that go into every ad
 * request; setup code fills the public fields and the request builder reads them from the same
 * object.
 */
package com.mivivia.ssp.ads.core;

import android.location.Location;

/**
 * Values shared by every ad request. AdRequestUtils.buildRequestUrl reads them.
 */
public final class SdkConfig {
    private static SdkConfig instance;

    /**
     * The ad server's request address; the query follows it.
     */
    public String adServerUrl = "https://ads.adserver.example/impag";
    public String userAgent;
    public String packageName;
    public String adId;
    /**
     * Starts empty rather than null and is replaced only when an advertising id is found.
     */
    public String gaid = "";
    public boolean limitAdTracking;
    public String mcc;
    public String mnc;
    public String lac;
    public String cellId;
    public Location location;
    public String appVersion;
    public String language;
    public String nplmn1;
    public String nplmn2;
    public String plmn1;
    public String plmn2;
    public String utcOffset;
    public String lastFix;

    private SdkConfig() {
    }

    /**
     * Synchronized, so threads asking at once still share a single instance.
     */
    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }
}
