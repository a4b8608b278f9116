/*
 * Checks connectivity and assembles the GET URL for an ad request. buildRequestUrl takes the site
 * id and ad size from the passed AdQueryParams. It reads the server address, identifiers, network
 * codes, location and app details from the SdkConfig singleton. Each value is appended as a query
 * parameter in a fixed order, and the optional groups appear only when their values are present.
 * isNetworkAvailable stands apart and needs only a Context.
 */
package com.mivivia.ssp.ads.core.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivivia.ssp.ads.core.SdkConfig;
import com.mivivia.ssp.ads.core.query.AdQueryParams;

/**
 * This class is responsible for generating the request to be sent to the ad servers
 * with the various parameters that needs to be passed.
 */
public final class AdRequestUtils {

    /**
     * Returns true only when the app holds ACCESS_NETWORK_STATE and an active network exists and
     * is connected. Without the permission it returns false without querying ConnectivityManager,
     * because that query needs the permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean networkAvailable = false;
        PackageManager pkgManager = context.getPackageManager();
        int hasPerm = pkgManager.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE,
                context.getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                networkAvailable = true;
            }
        }
        return networkAvailable;
    }

    /**
     * This method constructs the target ad server URL with all the required
     * parameters used in the ad request.
     *
     * @param adRequestData: contains the ad request parameters
     * @return the ad request URL for fetching the ad
     */
    public static String buildRequestUrl(
            AdQueryParams adRequestData, int format) {

        // Format code 2 selects a VAST response, and any other value, including 0 or a negative
        // number, asks for JSON.
        String fmt = (format == 2) ? "vast" : "json";

        StringBuilder urlBuilder = new StringBuilder();
        // The query starts right after the configured server URL, so a server URL that already
        // holds a query string would end up with a second '?'.
        urlBuilder.append(SdkConfig.getInstance().adServerUrl).append("?");

        urlBuilder.append("site-id").append("=").append(adRequestData.siteId);

        // Only spaces in the user agent are escaped, each as %20; all other characters go into the
        // URL unchanged.
        urlBuilder.append("&ua=")
                .append(SdkConfig.getInstance().userAgent.replaceAll(" ", "%20"));

        urlBuilder.append("&kdip=1");

        urlBuilder.append("&w=").append(adRequestData.adSize.width);

        urlBuilder.append("&h=").append(adRequestData.adSize.height);

        urlBuilder.append("&fmt=").append(fmt);

        urlBuilder.append("&ver=s2s_1%22%20%20-O%201");

        urlBuilder.append("&adid=")
                .append(SdkConfig.getInstance().adId);
        urlBuilder.append("&gaid=")
                .append(SdkConfig.getInstance().gaid);
        urlBuilder.append("&lmt=")
                .append(SdkConfig.getInstance().limitAdTracking ? 1 : 0);

        String mcc = SdkConfig.getInstance().mcc;
        String mnc = SdkConfig.getInstance().mnc;
        String lac = SdkConfig.getInstance().lac;
        String cellid = SdkConfig.getInstance().cellId;
        // The network codes are sent only as a pair: if either mcc or mnc is null or empty, both
        // are left out.
        if (!StringUtils.isNullOrEmpty(mcc) && !StringUtils.isNullOrEmpty(mnc)) {
            urlBuilder.append("&mcc=").append(mcc);
            urlBuilder.append("&mnc=").append(mnc);
        }
        if (!StringUtils.isNullOrEmpty(lac) && !StringUtils.isNullOrEmpty(cellid)) {
            urlBuilder.append("&lac=").append(lac);
            urlBuilder.append("&cellid=").append(cellid);
            // celllacid joins the two strings with the cell id first, so cellid "1234" and lac
            // "56" give celllacid=123456.
            urlBuilder.append("&celllacid=").append(cellid + lac);
        }
        Location location = SdkConfig.getInstance().location;
        if (location != null) {
            urlBuilder.append("&lat=").append(location.getLatitude());
            urlBuilder.append("&lon=").append(location.getLongitude());
            urlBuilder.append("&accuracy=").append(location.getAccuracy());
        }

        urlBuilder.append("&appver=").append(
                SdkConfig.getInstance().appVersion);

        urlBuilder.append("&lang=")
                .append(SdkConfig.getInstance().language);

        // Each PLMN value is appended on its own when it is non-empty. An exception here is
        // printed, the rest of this group is skipped, and the URL continues.
        try {
            String nplmn1 = SdkConfig.getInstance().nplmn1;
            String nplmn2 = SdkConfig.getInstance().nplmn2;
            String plmn1 = SdkConfig.getInstance().plmn1;
            String plmn2 = SdkConfig.getInstance().plmn2;
            if (!StringUtils.isNullOrEmpty(nplmn1))
                urlBuilder.append("&nplmn1").append("=").append(SdkConfig.getInstance().nplmn1);
            if (!StringUtils.isNullOrEmpty(nplmn2))
                urlBuilder.append("&nplmn2").append("=").append(SdkConfig.getInstance().nplmn2);
            if (!StringUtils.isNullOrEmpty(plmn1))
                urlBuilder.append("&plmn1").append("=").append(SdkConfig.getInstance().plmn1);
            if (!StringUtils.isNullOrEmpty(plmn2))
                urlBuilder.append("&plmn2").append("=").append(SdkConfig.getInstance().plmn2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        urlBuilder.append("&utcoffset=").append(SdkConfig.getInstance().utcOffset);

        urlBuilder.append("&test=").append("0");

        try {
            // A lastFix holding the text "null" is sent as 0. If lastFix is null, the equals call
            // throws and the catch also sends lastfix=0, so the parameter is present in both
            // cases.
            if (SdkConfig.getInstance().lastFix.equals("null"))
                urlBuilder.append("&lastfix=0");
            else
                urlBuilder.append("&lastfix=").append(SdkConfig.getInstance().lastFix);
        } catch (Exception e) {
            urlBuilder.append("&lastfix=0");
        }

        //adding sdk version to ad request
        urlBuilder.append("&sdkver=").append("101901230");
        String url = urlBuilder.toString();
        // The whole URL, identifiers included, goes to the debug logger, which outputs it only
        // when one of its debug switches is on.
        DebugLogger.logDebug("MiviVia", url);
        return url;
    }


}
