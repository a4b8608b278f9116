/*
 * Sends one GET to the address a subclass supplies, on the background thread, and reduces the
 * answer to whether the status was 2xx; any exception becomes a failed result instead of escaping.
 */
package com.mivivia.ssp.ads.core.network;

import android.os.AsyncTask;

import com.mivivia.ssp.ads.core.device.DebugLogger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Hits the URL that getUrl() gives with a GET off the main thread, sending the SDK's user agent.
 */
public abstract class UrlHitTask extends AsyncTask<Void, Void, HttpResult> {
    private final String userAgent;

    public UrlHitTask(String userAgent) {
        this.userAgent = userAgent;
    }

    public abstract String getUrl();

    @Override
    protected HttpResult doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // getUrl is called again when logging a failure, so it should return the same address
            // each time.
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", userAgent);
            // A connect timeout after 20 seconds or a read timeout after 30 throws and yields a
            // failed result.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            // Only the status is read: 204 counts as success, 404 or 500 does not.
            int code = connection.getResponseCode();
            return new HttpResult(code >= 200 && code < 300);
        } catch (Exception e) {
            DebugLogger.logError("MiviVia", "Could not hit " + getUrl() + ": " + e.getMessage());
            return new HttpResult(false);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike.
                connection.disconnect();
            }
        }
    }
}
