package com.mivivia.ssp.ads.core.query;

import android.content.Context;
import android.content.res.Configuration;

import com.mivivia.ssp.ads.core.AdSize;
import com.mivivia.ssp.ads.core.SdkConfig;
import com.mivivia.ssp.ads.core.device.AdType;
import com.mivivia.ssp.ads.core.device.AdvertisingIdClient;
import com.mivivia.ssp.ads.core.device.DeviceInfo;
import com.mivivia.ssp.ads.core.device.PrefsStore;
import com.mivivia.ssp.ads.core.device.StringUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * What one ad request asks for: the site, the size and the type of ad.
 */
public final class AdQueryParams {
    public Context context;
    public String siteId;
    public AdSize adSize;
    public boolean autoSize = true;
    public AdType adType;
    /**
     * The app's orientation when the request was set up: "h" in landscape, "v" otherwise.
     */
    public String responseFormat;

    public AdQueryParams(Context context) {
        this.context = context;
        this.responseFormat = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "h" : "v";
    }

    /**
     * Throws IllegalArgumentException when no request can be made: no site id or no size.
     */
    public void validate() {
        if (StringUtils.isNullOrEmpty(siteId)) {
            throw new IllegalArgumentException("site id is required");
        }
        if (adSize == null || adSize.width <= 0 || adSize.height <= 0) {
            throw new IllegalArgumentException("ad size is required");
        }
    }

    /**
     * Collects the device and app data that the request URL carries into SdkConfig. It binds to a
     * service and waits for it, so it must run off the main thread.
     */
    public void init() {
        SdkConfig config = SdkConfig.getInstance();
        AdvertisingIdClient.AdvertisingIdInfo adInfo = AdvertisingIdClient.getAdvertisingInfo(context);
        if (adInfo != null && adInfo.id != null) {
            config.gaid = adInfo.id;
            config.limitAdTracking = adInfo.limitAdTracking;
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        config.adId = deviceInfo.androidId;
        String networkOperator = deviceInfo.networkOperator1;
        // An operator is the MCC (three digits) followed by the MNC.
        if (networkOperator != null && networkOperator.length() > 3) {
            config.mcc = networkOperator.substring(0, 3);
            config.mnc = networkOperator.substring(3);
        }
        config.nplmn1 = deviceInfo.networkOperator1;
        config.nplmn2 = deviceInfo.networkOperator2;
        config.plmn1 = deviceInfo.simOperator1;
        config.plmn2 = deviceInfo.simOperator2;

        config.lastFix = new PrefsStore(context).getValue("lastFix");
        try {
            config.appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            config.appVersion = "";
        }
        config.language = Locale.getDefault().getLanguage();
        // Minutes east of UTC, daylight saving included.
        config.utcOffset = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }
}
