/*
 * Tests the banner against the local ad server: setUp and load send the ad request, the returned
 * markup goes into a CreativeWebView placed as the banner's first child, and the banner is added
 * to the given parent. The cases check the request query, impression tracking once attached or
 * stored while offline, click handling, the refresh interval, screen and lifecycle events, and
 * each failure message. loadInto waits for the listener's "loaded" before returning the ad view; a
 * null parent leaves the banner for the test to place itself.
 */
package com.mivivia.ssp.ads.banner.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.mivivia.ssp.ads.AdTestSupport;
import com.mivivia.ssp.ads.core.device.PrefsStore;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdTestSupport.LoadingWebView.class)
public class MiviViaBannerTest extends AdTestSupport {
    private Activity activity;
    private FrameLayout parent;
    private MiviViaBanner banner;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        banner = new MiviViaBanner(activity);
        // Every load gets a 320x50 ad unless a test writes another reply.
        reply("impag.json", richMediaAd(320, 50));
    }

    private CreativeWebView loadInto(FrameLayout parentView) throws Exception {
        banner.setUp("site-1", 320, 50, parentView, listener);
        assertTrue(banner.load());
        assertTrue(waitFor(() -> listener.has("loaded")));
        return (CreativeWebView) banner.getChildAt(0);
    }

    @Test
    public void loadsAndShowsTheAd() throws Exception {
        activity.setContentView(parent);
        CreativeWebView ad = loadInto(parent);

        // One request, carrying the site id first and the size and JSON format later.
        assertEquals(1, hits("POST /impag?site-id=site-1&"));
        assertTrue(server.requests.get(0).contains("&w=320&h=50&fmt=json"));
        // The engine gets the whole markup, '#' included.
        assertTrue(new String(Base64.decode(shadowOf(ad).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8)
                .contains("<a href='https://example.com/landing' style='color:#123456'>Ad</a></body>"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is made visible and added to the parent given to setUp.
        assertEquals(banner, parent.getChildAt(0));
    }

    @Test
    public void hitsTheImpressionTrackerOnceAttachedOrStoresItOffline() throws Exception {
        loadInto(parent);
        // Loading alone does not hit the impression tracker; only attaching the parent to a window
        // does.
        assertEquals(0, hits("GET /imp"));
        activity.setContentView(parent);
        assertTrue(waitFor(() -> hits("GET /imp?a=1&kvalid=") == 1));

        banner = new MiviViaBanner(activity);
        listener.events.clear();
        FrameLayout detached = new FrameLayout(activity);
        loadInto(detached);
        // With no active network the tracker cannot be sent.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.setContentView(detached);
        // The unsent tracker is appended as the last line of pending_trackers, so the check looks
        // at the end.
        assertTrue(new PrefsStore(activity).getValue("pending_trackers").endsWith("/imp?a=1"));
        // Still only the first impression; the offline one was not sent.
        assertEquals(1, hits("GET /imp"));
    }

    @Test
    public void clickOpensTheLinkTracksItAndEmptiesTheParent() throws Exception {
        activity.setContentView(parent);
        CreativeWebView ad = loadInto(parent);

        // true means the ad handles the link itself, by starting a browser intent with it.
        assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://example.com/landing"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/landing", browser.getDataString());
        // The listener hears the click and the click tracker is hit once.
        assertTrue(waitFor(() -> listener.has("clicked") && hits("GET /click") == 1));
        // After a click the banner is taken out of the parent given to setUp.
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void mediatedBannerStaysInItsContainerAfterAClick() throws Exception {
        // A null parent means the banner is placed by the test, and a click then leaves it where
        // it is.
        CreativeWebView ad = loadInto(null);
        parent.addView(banner);
        activity.setContentView(parent);

        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://example.com/landing");
        assertTrue(waitFor(() -> listener.has("clicked")));
        assertEquals(banner, parent.getChildAt(0));
    }

    @Test
    public void refreshesAtTheRaisedIntervalAndFollowsTheScreen() throws Exception {
        activity.setContentView(parent);
        // 1000 ms is asked for, yet the second request is expected only after more than 19
        // seconds, so the banner raises short intervals; the 25-second wait leaves room.
        banner.setRefreshTime(1000);
        loadInto(parent);
        long loaded = System.nanoTime();
        assertTrue(waitFor(() -> hits("POST /impag") == 2, 25000));
        assertTrue(System.nanoTime() - loaded > 19_000_000_000L);

        // As if the last request were a whole interval ago: once stopped, the refresher asks at once
        // when it is started again.
        banner.requestScheduler.lastRequestTime -= 20000;
        // Screen off stops the refresher and screen on restarts it; with the last request moved 20
        // seconds back a new one is due at once.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(waitFor(() -> hits("POST /impag") == 3, 5000));
    }

    @Test
    public void pausesResumesAndReleasesTheShownAd() throws Exception {
        activity.setContentView(parent);
        CreativeWebView ad = loadInto(parent);
        LoadingWebView engine = Shadow.extract(ad);
        int pauses = engine.pauses;
        int resumes = engine.resumes;
        banner.onPause();
        // Each pause and resume of the banner is passed once to the shown ad's engine.
        assertEquals(pauses + 1, engine.pauses);
        banner.onResume();
        assertEquals(resumes + 1, engine.resumes);

        banner.onDestroy();
        // onDestroy destroys the engine, and a later screen-on brings no new request within 1.5
        // seconds.
        assertTrue(engine.wasDestroyCalled());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(waitFor(() -> hits("POST /impag") > 1, 1500));
    }

    @Test
    public void destroyReleasesTheAdAndStopsTheScheduler() throws Exception {
        activity.setContentView(parent);
        CreativeWebView ad = loadInto(parent);
        banner.destroy();
        assertTrue(shadowOf(ad).wasDestroyCalled());
        // A stop time above zero shows that destroy() stopped the refresh scheduler.
        assertTrue(banner.requestScheduler.lastStopTime > 0);
    }

    @Test
    public void reportsEachFailure() throws Exception {
        banner.setUp("", 320, 50, parent, listener);
        // An empty site id, and below a zero width, make load() return false without a request.
        assertFalse(banner.load());
        banner.setSiteId("site-1");
        banner.setAdSize(0, 50);
        assertFalse(banner.load());
        banner.setAdSize(320, 50);

        // An empty array and text that is not JSON both give "Something went wrong"; a missing
        // reply file gives "Network error", as a stopped server does below.
        String[][] cases = {
            {"[]", "failed: Something went wrong"},
            {"not json", "failed: Something went wrong"},
            {null, "failed: Network error"},
        };
        for (String[] c : cases) {
            listener.events.clear();
            if (c[0] == null) {
                folder.getRoot().toPath().resolve("impag.json").toFile().delete();
            } else {
                reply("impag.json", c[0]);
            }
            assertTrue(banner.load());
            // The expected message doubles as the assertion text, naming the case that failed.
            assertTrue(c[1], waitFor(() -> listener.has(c[1])));
        }
        listener.events.clear();
        server.stop();
        assertTrue(banner.load());
        assertTrue(waitFor(() -> listener.has("failed: Network error")));
    }
}
