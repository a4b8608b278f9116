/*
 * Base class for the Robolectric tests: before each test it starts a fresh ad server that answers
 * from a temporary folder and points the shared config at it, and after each test it stops it. A
 * shadow web view makes loadData finish a page load at once and counts pause and resume calls. The
 * listener records callbacks by name, and waitFor drives the main looper so results from
 * background requests reach it. Helpers write server replies, build a one-ad JSON answer and count
 * the recorded requests.
 */
package com.mivivia.ssp.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import adserver.AdServer;
import com.mivivia.ssp.ads.core.MiviViaListener;
import com.mivivia.ssp.ads.core.SdkConfig;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the ad server stand-in for each test and points the library at it.
 */
public abstract class AdTestSupport {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected AdServer server;
    protected final Events listener = new Events();

    @Before
    public void startServer() throws Exception {
        // The server is given the temporary folder that reply() writes into, so a test can change
        // an answer between requests.
        server = new AdServer(0, folder.getRoot().toPath());
        // The request address is read from the shared config, so every ad request in the test goes
        // to this server.
        SdkConfig.getInstance().adServerUrl = server.adRequestUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The tests name the file after the path it answers, as impag.json for the ad request.
     */
    protected void reply(String name, String body) throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve(name), body);
    }

    /** A Rich Media ad whose trackers and link point at the stand-in. */
    protected String richMediaAd(int w, int h) {
        // The impression tracker (csc) and click address (curl) point at this server, so hits("GET
        // /imp?a=1") and hits("GET /click") count them; the markup keeps a '#' colour that a
        // banner test checks reaches the engine whole.
        return "[{\"type\":\"Rich Media\",\"csc\":\"" + server.baseUrl() + "/imp?a=1\",\"curl\":\""
                + server.baseUrl() + "/click\",\"w\":" + w + ",\"h\":" + h
                + ",\"adm\":\"<a href='https://example.com/landing' style='color:#123456'>Ad</a>\"}]";
    }

    protected long hits(String requestStart) {
        // Each recorded request starts with its method and path, as "POST
        // /impag?site-id=site-1&...".
        return server.requests.stream().filter(r -> r.startsWith(requestStart)).count();
    }

    /** Runs the main looper until the condition holds; false when it does not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // A 10000 ms wait gives a deadline 10,000,000,000 ns ahead.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            // Running the main looper delivers what background tasks posted back, such as listener
            // callbacks; without it the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before each pause, so one that already holds returns at
            // once.
            Thread.sleep(20);
        }
        return false;
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 10000);
    }

    /** Stands for the browser engine: a page given by loadData finishes loading. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        public int pauses;
        public int resumes;

        @Implementation
        protected void onPause() {
            pauses++;
            super.onPause();
        }

        @Implementation
        protected void onResume() {
            resumes++;
            super.onResume();
        }

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            // Page-finished callbacks fire before the data is stored, so the ad sees a loaded page
            // as soon as it calls loadData.
            performSuccessfulPageLoadClientCallbacks();
            super.loadData(data, mimeType, encoding);
        }
    }

    /** The app's listener: records each callback by name. */
    public static class Events implements MiviViaListener {
        /**
         * Callbacks are kept in arrival order; a failure is stored as "failed: " followed by its
         * message.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        public void onAdLoaded() { events.add("loaded"); }
        public void onAdRequestFailed(String message) { events.add("failed: " + message); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdFirstQuartile() { events.add("firstQuartile"); }
        public void onAdMidpoint() { events.add("midpoint"); }
        public void onAdThirdQuartile() { events.add("thirdQuartile"); }
        public void onAdFinish() { events.add("finish"); }
        public void onAdSkipButtonEnabled() { events.add("skipEnabled"); }
        public void onAdSkipClicked() { events.add("skipClicked"); }

        public boolean has(String event) {
            return events.contains(event);
        }
    }
}
