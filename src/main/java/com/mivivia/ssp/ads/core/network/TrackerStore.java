package com.mivivia.ssp.ads.core.network;

import android.content.Context;

import com.mivivia.ssp.ads.core.device.PrefsStore;

/**
 * Keeps tracker URLs that could not be sent, one a line, in the SDK's preferences.
 */
public final class TrackerStore {
    static final String KEY_TRACKERS = "pending_trackers";
    private static TrackerStore instance;

    /**
     * One store serves every caller; stored trackers keep no user agent.
     */
    public static synchronized TrackerStore getInstance(String userAgent) {
        if (instance == null) {
            instance = new TrackerStore();
        }
        return instance;
    }

    public final synchronized void store(String url, Context context) {
        PrefsStore prefs = new PrefsStore(context);
        String stored = prefs.getValue(KEY_TRACKERS);
        // PrefsStore answers the text "null" for a key it does not hold.
        prefs.putValue(KEY_TRACKERS, "null".equals(stored) ? url : stored + "\n" + url);
    }
}
