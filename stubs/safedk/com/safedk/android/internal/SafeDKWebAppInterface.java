/*
 * Stand-in for the SafeDK web view hook, which no registry serves: it logs each URL that an SDK
 * loads into a WebView.
 */
package com.safedk.android.internal;

import android.webkit.WebView;

import com.safedk.android.utils.Logger;

public class SafeDKWebAppInterface {
    public static void handleLoadUrl(String sdkPackage, WebView webView, String url) {
        Logger.d("SafeDKWebAppInterface", sdkPackage + " loads " + url + " in " + webView);
    }
}
