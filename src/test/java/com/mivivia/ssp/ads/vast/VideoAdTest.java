/*
 * Runs the VAST video path end to end against the local ad server. A request fetches a VAST
 * document and follows any wrapper. With no view group and a last AdRequest argument of 1, it then
 * starts VideoAdActivity full screen; with a FrameLayout and 0, it plays inside that layout. The
 * helpers build an InLine document whose trackers all point at the server, so each tracking event
 * shows up as a request that the tests count with hits, while listener records the callbacks by
 * name. prepare fires the VideoView's prepared callback by hand, which must happen before any
 * progress, skip or completion is checked.
 */
package com.mivivia.ssp.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.mivivia.ssp.ads.AdTestSupport;
import com.mivivia.ssp.ads.R;
import com.mivivia.ssp.ads.common.MiviVia;
import com.mivivia.ssp.ads.core.SdkConfig;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.vast.model.VastAd;
import com.mivivia.ssp.ads.vast.view.VideoAdActivity;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends AdTestSupport {
    private Activity activity;

    @Before
    public void setUp() {
        // An app that never made a banner, on a device without Play services.
        DebugLogger.appContext = null;
        // Static fields survive between tests in one JVM, so both are reset here.
        SdkConfig.getInstance().userAgent = null;
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a VAST 2.0 InLine ad with one impression, one error URL, eight tracking events, a
     * click-through and a click tracker. Each tracker URL is the server base plus /ev/<event>, so
     * its firing appears in server.requests as GET /ev/<event>.
     */
    private String inLine(String mediaFiles) {
        String base = server.baseUrl();
        StringBuilder trackers = new StringBuilder();
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "skip", "mute", "unmute"}) {
            trackers.append("<Tracking event=\"").append(event).append("\">").append(base)
                    .append("/ev/").append(event).append("</Tracking>\n");
        }
        return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>video</AdTitle>\n"
                + "<Error>" + base + "/err</Error><Impression>" + base + "/imp?v=1</Impression>\n"
                + "<Creatives><Creative><Linear><Duration>00:00:20</Duration><TrackingEvents>\n" + trackers
                + "</TrackingEvents><VideoClicks><ClickThrough>https://example.com/video</ClickThrough>"
                + "<ClickTracking>" + base + "/vclick</ClickTracking></VideoClicks>\n"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * Three candidates: two mp4 files at 500 and 1500 kbps and a webm at 3000. The tests expect
     * the 1500 mp4 to be chosen, so the higher-bitrate webm is passed over by its type.
     */
    private String mp4s() {
        return "<MediaFile type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">" + server.baseUrl() + "/low.mp4</MediaFile>"
                + "<MediaFile type=\"video/mp4\" bitrate=\"1500\" width=\"1280\" height=\"720\">" + server.baseUrl() + "/high.mp4</MediaFile>"
                + "<MediaFile type=\"video/webm\" bitrate=\"3000\" width=\"1280\" height=\"720\">" + server.baseUrl() + "/top.webm</MediaFile>";
    }

    /**
     * With no view group and mode 1, the request ends by starting an activity; the intent is
     * returned so the test can launch that activity itself.
     */
    private Intent requestFullScreen() throws Exception {
        new AdRequest(activity, "site-3", 640, 360, listener, null, 1).adRequest();
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    private VideoAdActivity playFullScreen() throws Exception {
        reply("impag.vast", inLine(mp4s()));
        VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, requestFullScreen()).setup().get();
        prepare(video.videoView);
        return video;
    }

    /** Stands for the media engine: the video is prepared and playing. */
    private void prepare(VideoView videoView) throws Exception {
        // Registers a 20000 ms clip for the data source "ad", so the shadow player can prepare it
        // without real media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad");
        player.prepare();
        // Calls the listener that the activity set on the VideoView, as the engine would once the
        // clip is ready.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        videoView.start();
        shadowOf(videoView).setDuration(20000);
        // Playback counts as begun once the listener has got loaded and the start tracker has been
        // hit exactly once.
        assertTrue(waitFor(() -> listener.has("loaded") && hits("GET /ev/start") == 1));
    }

    @Test
    public void requestFollowsTheWrapperAndMergesItsTrackers() throws Exception {
        String base = server.baseUrl();
        // The wrapper has one impression, one error, one start tracker and one click tracker, and
        // points at inline.xml for the actual ad.
        reply("impag.vast", "<VAST version=\"2.0\"><Ad><Wrapper><AdSystem>w</AdSystem>"
                + "<VASTAdTagURI>" + base + "/inline.xml</VASTAdTagURI><Error>" + base + "/werr</Error>"
                + "<Impression>" + base + "/wimp</Impression><Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">" + base + "/wev/start</Tracking></TrackingEvents><VideoClicks>"
                + "<ClickTracking>" + base + "/wclick</ClickTracking></VideoClicks></Linear></Creative>"
                + "</Creatives></Wrapper></Ad></VAST>");
        reply("inline.xml", inLine(mp4s()));

        Intent intent = requestFullScreen();
        assertTrue(server.requests.get(0).startsWith("GET /impag?site-id=site-3&"));
        assertTrue(server.requests.get(0).contains("&w=640&h=360&fmt=vast"));
        // The second request is the wrapper's VASTAdTagURI being followed.
        assertEquals("GET /inline.xml", server.requests.get(1));
        assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
        // The counts add the wrapper's entries to the InLine's: 1+1 impressions, 1+8 trackings
        // with the wrapper's start first, 1+1 click trackers and 1+1 errors. Of the three media
        // files, the two mp4 files are kept.
        VastAd ad = (VastAd) intent.getSerializableExtra("AD");
        assertEquals("InLine", ad.adType);
        assertEquals(2, ad.impressions.size());
        assertEquals(9, ad.trackings.size());
        assertEquals("start", ad.trackings.get(0).event);
        assertEquals(base + "/wev/start", ad.trackings.get(0).url);
        assertEquals(base + "/ev/start", ad.trackings.get(1).url);
        assertEquals(2, ad.clickTrackings.size());
        assertEquals(2, ad.errors.size());
        assertEquals(2, ad.mediaFiles.size());
    }

    @Test
    public void fullScreenPlaysTheHighestBitrateAndTracksProgress() throws Exception {
        VideoAdActivity video = playFullScreen();
        // high.mp4 is the 1500 kbps mp4, the highest bitrate of the playable type.
        assertTrue(shadowOf(video.videoView).getVideoURIString().endsWith("/high.mp4"));
        // The impression URL is requested with kvalid=0&kcause=1 appended to its own query.
        assertTrue(waitFor(() -> hits("GET /imp?v=1&kvalid=0&kcause=1") == 1));

        String[] quartiles = {"firstQuartile", "midpoint", "thirdQuartile"};
        // On the 20000 ms clip these positions are about 27.8%, 55.6% and 83.3%, each just past
        // the 25, 50 and 75% marks, so each seek should fire exactly one quartile.
        int[] positions = {5555, 11111, 16666};
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma before the decimals
        // Trackers must still fire where numbers are formatted with a comma; the default locale is
        // put back in finally.
        try {
            for (int i = 0; i < 3; i++) {
                String quartile = quartiles[i];
                video.videoView.seekTo(positions[i]);
                assertTrue(quartile, waitFor(() -> listener.has(quartile) && hits("GET /ev/" + quartile) == 1));
            }
        } finally {
            Locale.setDefault(locale);
        }
        // Completion fires the complete tracker, reports finish and closes the activity.
        shadowOf(video.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(waitFor(() -> hits("GET /ev/complete") == 1));
        assertTrue(listener.has("finish"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void fullScreenControlsSkipMuteAndClickThrough() throws Exception {
        VideoAdActivity video = playFullScreen();
        assertEquals(View.GONE, video.skipLayout.getVisibility());
        // The skip control stays hidden until five seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, video.skipLayout.getVisibility());
        assertTrue(listener.has("skipEnabled"));

        // The first click unmutes, shown by the unmuted icon, and the second click mutes again;
        // each fires its own tracker once.
        video.muteButton.performClick();
        assertEquals(R.drawable.mivivia_unmuted, shadowOf(video.muteButton.getDrawable()).getCreatedFromResId());
        video.muteButton.performClick();
        assertEquals(R.drawable.mivivia_muted, shadowOf(video.muteButton.getDrawable()).getCreatedFromResId());
        assertTrue(waitFor(() -> hits("GET /ev/unmute") == 1 && hits("GET /ev/mute") == 1));

        video.skipLayout.performClick();
        assertTrue(waitFor(() -> hits("GET /ev/skip") == 1));
        assertTrue(listener.has("skipClicked"));
        assertTrue(video.isFinishing());

        // The skipped activity is finishing, so a fresh one is built from the same intent to test
        // the click-through.
        VideoAdActivity again = Robolectric.buildActivity(VideoAdActivity.class, video.getIntent()).setup().get();
        long now = SystemClock.uptimeMillis();
        // A down and an up about two pixels apart count as a tap. The tap hits the click tracker,
        // reports clicked and opens the ClickThrough URL.
        again.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        again.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12, 11, 0));
        assertTrue(waitFor(() -> hits("GET /vclick") == 1));
        assertTrue(listener.has("clicked"));
        assertEquals("https://example.com/video", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void turningTheDeviceRefitsTheAdContainer() throws Exception {
        reply("impag.vast", inLine(mp4s()));
        ActivityController<VideoAdActivity> controller =
                Robolectric.buildActivity(VideoAdActivity.class, requestFullScreen()).setup();
        VideoAdActivity video = controller.get();
        // Switches the resources to landscape. The controller keeps the same instance, so the
        // activity must resize its own container.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());

        assertSame(video, controller.get());
        Point screen = new Point();
        video.getWindowManager().getDefaultDisplay().getSize(screen);
        // After the change, the container is 60 px wider than the screen.
        assertEquals(screen.x + 60, video.adContainer.getLayoutParams().width);
    }

    @Test
    public void inlinePlaysInTheAppsViewGroupAndHidesWhenDone() throws Exception {
        reply("impag.vast", inLine(mp4s()));
        FrameLayout slot = new FrameLayout(activity);
        activity.setContentView(slot);
        // Passing a view group with mode 0 plays the ad in place: the library adds one container
        // to slot instead of starting an activity.
        new AdRequest(activity, "site-3", 640, 360, listener, slot, 0).adRequest();
        assertTrue(waitFor(() -> slot.getChildCount() == 1));

        View container = slot.getChildAt(0);
        assertEquals(R.id.mivivia_video_container, container.getId());
        VideoView videoView = container.findViewById(R.id.mivivia_video_view);
        assertTrue(shadowOf(videoView).getVideoURIString().endsWith("/high.mp4"));
        prepare(videoView);
        // The inline impression is checked only up to kvalid=, leaving its value open.
        assertTrue(waitFor(() -> hits("GET /imp?v=1&kvalid=") == 1));
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(waitFor(() -> hits("GET /ev/complete") == 1));
        assertTrue(listener.has("finish"));
        // When playback is done, the container is hidden rather than removed from slot.
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void reportsEachFailure() throws Exception {
        // There is no impag.vast reply file yet, so the server answers 404 and the request fails
        // as metadata not found.
        new AdRequest(activity, "site-3", 640, 360, listener, null, 1).adRequest();
        assertTrue(waitFor(() -> listener.has("failed: MetaData Not Found")));

        // The only media file is a webm, which the library does not play.
        reply("impag.vast", inLine("<MediaFile type=\"video/webm\" bitrate=\"1\">" + server.baseUrl() + "/a.webm</MediaFile>"));
        new AdRequest(activity, "site-3", 640, 360, listener, null, 1).adRequest();
        assertTrue(waitFor(() -> listener.has("failed: Media Not Found")));

        reply("impag.vast", "<VAST version=\"2.0\"/>");
        // Cleared first because the same failure name was already recorded by the first case,
        // which would make the check pass at once.
        listener.events.clear();
        new AdRequest(activity, "site-3", 640, 360, listener, null, 1).adRequest();
        assertTrue(waitFor(() -> listener.has("failed: MetaData Not Found")));

        reply("impag.vast", inLine(mp4s()));
        // An unparsable background colour makes the inline player setup fail; the static field is
        // reset in finally.
        MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX = "not a colour";
        try {
            new AdRequest(activity, "site-3", 640, 360, listener, new FrameLayout(activity), 0).adRequest();
            assertTrue(waitFor(() -> listener.has("failed: Video Player Error")));
        } finally {
            MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX = "";
        }
        // Cleared so that the Video Player Error checked below comes from the full-screen player,
        // not from the inline case.
        listener.events.clear();

        VideoAdActivity video = playFullScreen();
        // A player error fires the VAST Error URL, reports the failure and closes the activity.
        shadowOf(video.videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(waitFor(() -> hits("GET /err") == 1));
        assertTrue(listener.has("failed: Video Player Error"));
        assertTrue(video.isFinishing());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new AdRequest(activity, "site-3", 640, 360, listener, null, 1).adRequest();
        // The expected text keeps its trailing space.
        assertTrue(waitFor(() -> listener.has("failed: Network Error ")));
    }
}
