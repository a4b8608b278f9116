package com.mivivia.ssp.ads.core.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is responsible for storing and retrieving shared preference
 * values as key-value pairs.
 */
public final class PrefsStore {
    private Context context;

    public PrefsStore(Context context) {
        this.context = context;
    }

    public final String getValue(String key) {
        SharedPreferences pref = this.context.getSharedPreferences("TRUE_REACH", Context.MODE_PRIVATE);
        // A missing key returns the four-letter string "null", not a Java null, so callers must
        // compare against that text.
        return pref.getString(key, "null");
    }

    public final void putValue(String key, String value) {
        // get object in edit mode
        SharedPreferences pref = this.context.getSharedPreferences("TRUE_REACH", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(key, value);
        // commit writes synchronously and blocks until the value is stored; its boolean result is
        // ignored.
        prefEditor.commit();
    }
}
