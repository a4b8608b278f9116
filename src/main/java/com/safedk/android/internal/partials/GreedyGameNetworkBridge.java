/*
 * Routes URLConnection, HttpURLConnection and WebView calls through instrumentation under a fixed
 * package tag, and each method still makes the original platform call. Body streams are opened on
 * the real connection and then wrapped by CreativeInfoManager with the URL and, for input, the
 * header map. A wrapped input stream that is a TrackedInputStream on an HttpURLConnection is
 * stored in NetworkBridge.trackedStreams and attached. httpUrlConnectionDisconnect later removes
 * and detaches it before disconnecting, so the entry lasts from getInputStream until disconnect.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.internal.TrackedInputStream;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class GreedyGameNetworkBridge {

    /**
     * Header fields are read before the body is opened.
     */
    public static InputStream urlConnectionGetInputStream(URLConnection urlconnection) throws IOException {
        Logger.d("GreedyGameNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GreedyGameNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");

        // The full URL string is the name CreativeInfoManager receives for this stream.
        String urlName = urlconnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + urlName);

        // The header map is captured here and passed to wrapInputStream alongside the body stream.
        Map<String, List<String>> headerMap = urlconnection.getHeaderFields();

        java.io.InputStream is = null;
        // Any Throwable here is logged and rethrown to the caller, as the plain call would throw it.
        try {
            is = urlconnection.getInputStream();
        } catch (Throwable e) {
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + e.getMessage(), e);
            throw e;
        }

        // The returned stream may be a wrapper rather than is itself, and it is only linked to the
        // connection below when it is a TrackedInputStream.
        java.io.InputStream retInStream = CreativeInfoManager.wrapInputStream("com.greedygame.android", urlName, is, headerMap);

        // Remember the tracked stream so it can be detached when the connection is disconnected
        if (urlconnection instanceof HttpURLConnection && retInStream instanceof TrackedInputStream) {
            Logger.d("SafeDKNetwork", "following HttpURLConnection:" + urlconnection + " and stream: " + retInStream);
            // The entry is keyed by the connection object so that httpUrlConnectionDisconnect can
            // look it up. It stays in the map until that method removes it.
            NetworkBridge.trackedStreams.put((HttpURLConnection) urlconnection, (TrackedInputStream) retInStream);
            ((TrackedInputStream) retInStream).attach((HttpURLConnection) urlconnection);
        }

        return retInStream;
    }

    /**
     * The request body stream is opened before the URL is read, so a connection that cannot accept
     * output throws here without anything being wrapped.
     */
    public static OutputStream urlConnectionGetOutputStream(URLConnection urlconnection) throws IOException {
        Logger.d("GreedyGameNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GreedyGameNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");

        OutputStream os = urlconnection.getOutputStream();
        String urlName = urlconnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + urlName);
        return CreativeInfoManager.wrapOutputStream("com.greedygame.android", urlName, os);
    }

    /**
     * For a 2xx code this also opens the response body and passes it with the headers to
     * wrapInputStream, but the wrapped result is discarded. An IOException from that extra
     * getInputStream propagates even though the code was already read.
     */
    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpUrlConnection) throws IOException {

        Logger.d("GreedyGameNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GreedyGameNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");

        int ret;

        {
            ret = httpUrlConnection.getResponseCode();
            // Example: 200 and 204 pass the check and trigger the body read, while 304 or 404
            // return without touching the body.
            if((ret >= 200) && (ret < 300)) {
                String urlName = httpUrlConnection.getURL().toString();
                Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + urlName);

                CreativeInfoManager.wrapInputStream("com.greedygame.android", urlName, httpUrlConnection.getInputStream(), httpUrlConnection.getHeaderFields());
            }
        }

        return ret;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection httpUrlConnection)  {

        Logger.d("GreedyGameNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GreedyGameNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");

        // Tracking cleanup runs first, and any Throwable from it is swallowed so a failure there
        // cannot stop the real disconnect below.
        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            // remove returns null when no stream was tracked for this connection, for example when
            // getInputStream returned a non-tracked stream.
            TrackedInputStream trackedInputStream = NetworkBridge.trackedStreams.remove(httpUrlConnection);
            if (trackedInputStream != null) {
                trackedInputStream.detach();
            }
        } catch (Throwable ignored){}

        httpUrlConnection.disconnect();
    }


    public static void webviewLoadUrl(WebView webView, String url) {

        Logger.d("GreedyGameNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GreedyGameNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");

        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: "+url + ", WebView address : " + webView.toString());

        // The URL is logged to NetworkBridge and handed to SafeDKWebAppInterface before
        // webView.loadUrl, so both see it ahead of the page load.
        NetworkBridge.logWebviewLoadURLRequest("com.greedygame.android",webView, url);

        SafeDKWebAppInterface.handleLoadUrl("com.greedygame.android",webView, url);
        webView.loadUrl(url);
    }

}
