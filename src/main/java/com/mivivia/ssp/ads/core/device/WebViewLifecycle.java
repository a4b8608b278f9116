package com.mivivia.ssp.ads.core.device;

import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * Wrapper methods that call WebViews onPause and onResume methods through reflection.
 */
public final class WebViewLifecycle {
	/**
	 * Resume the Webview.
	 */
	public static void resumeWebView(WebView webView) {
		if (webView == null) {
			return;
		}
		// Called through reflection, so a missing method or any invocation error is swallowed and
		// leaves the WebView unchanged.
		try {
			Method method = WebView.class.getDeclaredMethod("onResume");
			method.invoke(webView);
		} catch (Exception e) {
		}
	}

	/**
	 * Pause the Webview.
	 */
	public static void pauseWebView(WebView webView) {
		if (webView == null) {
			return;
		}
		try {
			Method method = WebView.class.getDeclaredMethod("onPause");
			method.invoke(webView);
		} catch (Exception e) {
		}
	}
}
