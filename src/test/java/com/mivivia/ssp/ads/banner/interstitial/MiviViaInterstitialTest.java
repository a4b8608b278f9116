/*
 * Tests the interstitial against the local ad server: load() requests an ad and queues its
 * rendered view, and show() hands the queued view to a separate activity. The cases cover
 * queueing, expiry after a minute, background colour, close button delay, click handling,
 * orientation lock and lifecycle. The load helper builds the interstitial once per test and can be
 * called again to queue another ad; the show helper captures the launch intent and builds the
 * activity from it by hand.
 */
package com.mivivia.ssp.ads.banner.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mivivia.ssp.ads.AdTestSupport;
import com.mivivia.ssp.ads.banner.views.CreativeWebView;
import com.mivivia.ssp.ads.common.MiviVia;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdTestSupport.LoadingWebView.class)
public class MiviViaInterstitialTest extends AdTestSupport {
    private Activity activity;
    private MiviViaInterstitial interstitial;

    @Before
    public void setUp() throws Exception {
        // The colour is a static setting, so it is reset to keep a value from an earlier test from
        // leaking in.
        MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX = "";
        reply("impag.json", richMediaAd(320, 480));
    }

    private void load() throws Exception {
        if (interstitial == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            interstitial = new MiviViaInterstitial(activity);
            interstitial.setUp("site-2", 320, 480, listener);
        }
        // Cleared so that waiting for "loaded" sees this load and not an earlier one.
        listener.events.clear();
        assertTrue(interstitial.load());
        assertTrue(waitFor(() -> listener.has("loaded")));
    }

    private MiviViaInterstitialActivity show() {
        // 0 is expected both when an activity is started and, in the expiry test, when nothing is
        // shown, so the started intent is what tells them apart.
        assertEquals(0, interstitial.show());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiviViaInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start; building the activity from the same intent gives it
        // the extras show() put there.
        return Robolectric.buildActivity(MiviViaInterstitialActivity.class, intent).setup().get();
    }

    private static CreativeWebView clickAd(MiviViaInterstitialActivity shown) {
        // The ad's web view is the first child of the activity's container.
        CreativeWebView ad = (CreativeWebView) shown.container.getChildAt(0);
        // Calling the client directly acts as a tap on the ad's link.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://example.com/landing");
        return ad;
    }

    @Test
    public void loadQueuesTheRenderedAd() throws Exception {
        load();
        // Exactly one request, with the site id first and the size and JSON format later in the
        // query.
        assertEquals(1, hits("POST /impag?site-id=site-2&"));
        assertTrue(server.requests.get(0).contains("&w=320&h=480&fmt=json"));
        assertTrue(interstitial.isReady());
        // A queued view has no parent until it is shown.
        assertNull(interstitial.getInterstitialQueue().peek().getView().getParent());

        load(); // a second ad before show()
        assertEquals(2, interstitial.getInterstitialQueue().size());
        // The second ad queues behind the first, and the first stays alive.
        assertFalse(shadowOf((WebView) interstitial.getInterstitialQueue().peek().getView()).wasDestroyCalled());
    }

    @Test
    public void showOpensTheActivityWithTheAdImpressionAndCloseButton() throws Exception {
        MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX = "#112233";
        load();
        // The close button is to appear 3000 ms after the ad shows.
        interstitial.setShowCloseButtonAfter(3000);
        FrameLayout host = new FrameLayout(activity);
        host.addView(new View(activity));
        // The interstitial sits in a host beside another view, so the test can check that show()
        // removes it while leaving the other.
        host.addView(interstitial);
        MiviViaInterstitialActivity shown = show();

        assertEquals(1, host.getChildCount());
        assertNull(interstitial.getParent());
        assertTrue(shown.container.getChildAt(0) instanceof CreativeWebView);
        WebView ad = (WebView) shown.container.getChildAt(0);
        // A new ad loading while this one shows must not destroy the shown ad.
        load(); // the next ad arrives while this one shows
        assertFalse(shadowOf(ad).wasDestroyCalled());
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) shown.container.getBackground()).getColor());
        // The impression tracker is hit once, with a kvalid parameter added to its query.
        assertTrue(waitFor(() -> hits("GET /imp?a=1&kvalid=") == 1));
        assertNull(shown.closeButton);
        // No close button until 3000 ms of main looper time have passed; then it exists and closes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        shown.closeButton.performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void anAdQueuedOverAMinuteAgoIsDropped() throws Exception {
        load();
        // A real 61-second sleep, so this test takes over a minute; an ad queued longer than that
        // is no longer ready.
        Thread.sleep(61000);
        assertFalse(interstitial.isReady());
        assertEquals(0, interstitial.show());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aClickOpensTheBrowserAndClosesUnlessTurnedOff() throws Exception {
        MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX = "not a colour";
        load();
        MiviViaInterstitialActivity shown = show();
        // A value that is not a colour falls back to white.
        assertEquals(Color.WHITE, ((ColorDrawable) shown.container.getBackground()).getColor());
        clickAd(shown);
        assertEquals("https://example.com/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        // By default a click opens the link in a browser and closes the activity.
        assertTrue(shown.isFinishing());

        // With closing on click turned off, the browser still opens but the activity stays.
        interstitial.setCloseOnClick(false);
        load();
        shown = show();
        clickAd(shown);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(shown.isFinishing());
    }

    @Test
    public void theAdsOrientationLocksTheActivity() throws Exception {
        // The orientation at load decides the lock even though both ads are 320x480; the
        // interstitial is set to null so load() builds a new one under portrait.
        RuntimeEnvironment.setQualifiers("land");
        load();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, show().getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("port");
        interstitial = null;
        load();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, show().getRequestedOrientation());
    }

    @Test
    public void adsArrivingWhilePausedOrDestroyedAreNotQueued() throws Exception {
        load();
        // destroy() empties the queue.
        interstitial.destroy();
        assertFalse(interstitial.isReady());

        interstitial.onPause();
        // An ad arriving while paused still reports loaded, since load() waits for it, but is not
        // queued.
        load();
        assertFalse(interstitial.isReady());
        interstitial.onResume();
        load();
        assertTrue(interstitial.isReady());
        interstitial.destroy();
        // After onDestroy, loads still report loaded but nothing is queued again.
        interstitial.onDestroy();
        load();
        assertFalse(interstitial.isReady());
    }
}
