package com.mivivia.ssp.ads.core.response;

import android.text.TextUtils;

import com.mivivia.ssp.ads.core.device.JsonUtils;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.StringUtils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an ad response.
 * Parses the ad server response, which comes inside a JSON array.
 * Converts the response into Ad objects.
 */
public final class AdResponse {

    /**
     * The collection of the Ad objects parsed.
     */
    public LinkedList<Ad> ads;
    /**
     * This flag is set to true when the response is created
     * without any content.
     */
    public boolean failed;
    /**
     * The app orientation passed with the response.
     */
    private String orientation;

    /**
     * Creates an empty response marked as failed.
     */
    public AdResponse() {
        this.failed = true;
    }

    /**
     * Public constructor to create the Ad response.
     *
     * @param response    String - The response that is received from the ad server.
     * @param orientation String - The app orientation.
     */
    public AdResponse(String response, String orientation) {
        // Only the no-argument constructor marks a response failed; an empty or unparseable
        // response leaves failed false with ads null, so callers must check ads.
        this.failed = false;
        if (StringUtils.isNullOrEmpty(response)) {
            // Returns before orientation is stored, so it stays null as well.
            return;
        }
        this.orientation = orientation;
        DebugLogger.logDebug("MiviVia", String.format("Start parsing response: %s", response));

        try {
            if (!StringUtils.isNullOrEmpty(response)) {
                // decode the JSON response body.
                JSONArray adArray = new JSONArray(response);
                // Null when the array is empty or its first element is not an object; the
                // getString below then throws, and the catch logs it.
                JSONObject ad = JsonUtils.getFirstObject(adArray);
                String adType = ad.getString("type");
                int width;
                int height;
                String adContent;
                String creativeCode;
                String clickUrl = "";
                // Rich Media ads carry their own markup, other ads are built from an image and a link
                if (adType.contains("Rich Media")) {
                    creativeCode = ad.getString("csc");
                    width = ad.getInt("w");
                    height = ad.getInt("h");
                    adContent = ad.getString("adm");
                    // optString yields an empty string when curl is absent, whereas the image
                    // branch requires curl and throws without it.
                    clickUrl = ad.optString("curl");
                } else {
                    String imageUrl = ad.getString("img");
                    String altText = ad.getString("alt");
                    creativeCode = ad.getString("csc");
                    String clickableUrl = ad.getString("curl");
                    width = ad.getInt("w");
                    height = ad.getInt("h");
                    // Values are HTML-encoded so quotes or ampersands cannot break the attributes,
                    // for example curl "a?x=1&y=2" becomes href="a?x=1&amp;y=2".
                    adContent = "<a href=\"" + TextUtils.htmlEncode(clickableUrl) + "\">" + "<img src=\"" + TextUtils.htmlEncode(imageUrl) + "\" alt=\"" + TextUtils.htmlEncode(altText) + "\"" + "/>" + "</a>";
                }
                if (StringUtils.isNullOrEmpty(adContent)) {
                    DebugLogger.logError("MiviVia", "Empty ad content");
                    return;
                }
                // The check is case-sensitive and exact, so "<HTML>" or leading whitespace still
                // gets wrapped in the zero-margin body.
                if (!adContent.startsWith("<html>")) {
                    adContent = "<html><body style='padding:0;margin:0;'>" + adContent + "</body></html>";
                }

                // Price is always "0", and clickUrl stays empty for image ads because only the
                // Rich Media branch assigns it.
                Ad bannerAd = new BannerAd(width, height, "banner", creativeCode, clickUrl,"0");
                bannerAd.source = "rtb";
                bannerAd.markup = adContent;
                bannerAd.extras.put("orientation", this.orientation);

                // The list is created only after a complete parse, so it holds exactly one ad or
                // stays null.
                this.ads = new LinkedList<>();
                this.ads.add(bannerAd);

                DebugLogger.logDebug("MiviVia", "Html response parsed");
            } else {
                DebugLogger.logError("MiviVia", "No Response: " + response);
            }
        } catch (Exception e) {
            DebugLogger.logError("MiviVia", "Error parsing the ad response: " + e.getMessage());
        }
    }
}
