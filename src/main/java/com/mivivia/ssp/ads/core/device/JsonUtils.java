package com.mivivia.ssp.ads.core.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for working with the {@link JSONArray} and {@link JSONObject} classes.
 */
public final class JsonUtils {
    /**
     * Returns null instead of throwing when the array is empty or its first element is not a JSON
     * object, so callers must handle null.
     */
    public static JSONObject getFirstObject(final JSONArray adArray) {
        JSONObject ad = null;
        try {
            ad = adArray.getJSONObject(0);
        } catch (JSONException jsonException) {
            // no Json object for this index - do nothing
        }
        return ad;
    }
}
