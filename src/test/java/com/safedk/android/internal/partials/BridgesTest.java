/*
 * Checks the GreedyGame bridge methods that route file, network and video calls through the SafeDK
 * reporting classes. Each bridge must still perform the real operation and also record what was
 * opened or played under the package com.greedygame.android in CreativeInfoManager.reports. Each
 * test gets a fresh temporary folder served by a local AdServer on a port the system picks. The
 * static reports map is cleared first, so counts start from zero.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.VideoView;

import adserver.AdServer;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private static final String SDK = "com.greedygame.android";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // The map is static and outlives each test, so entries from earlier tests would skew the
        // counts.
        CreativeInfoManager.reports.clear();
        server = new AdServer(0, folder.getRoot().toPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * HashMap.get gives null until the package has reported something, because lists are created
     * only on the first report.
     */
    private List<Object> reports() {
        return CreativeInfoManager.reports.get(SDK);
    }

    @Test
    public void filesBridgeWritesReadsAndReportsOnlyOpenedFiles() throws Exception {
        File file = new File(folder.getRoot(), "creative.txt");
        try (FileOutputStream out = GreedyGameFilesBridge.fileOutputStreamCtor(file)) {
            out.write("cached".getBytes(StandardCharsets.UTF_8));
        }
        try (FileInputStream in = GreedyGameFilesBridge.fileInputStreamCtor(file.getPath())) {
            assertEquals("cached", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // One entry comes from the write and one from the read.
        assertEquals(2, reports().size());

        // The parent directory does not exist, so opening this path fails both for reading and for
        // writing.
        String missing = new File(folder.getRoot(), "none/x.txt").getPath();
        try {
            GreedyGameFilesBridge.fileInputStreamCtor(missing);
            fail();
        } catch (FileNotFoundException expected) {
            // A failed open adds nothing; the list still holds only the two earlier entries.
            assertFalse(reports().contains(missing));
        }
        try {
            GreedyGameFilesBridge.fileOutputStreamCtor(new File(missing));
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(2, reports().size());
        }
    }

    @Test
    public void networkBridgeTracksStreamsPostsAndLoadsUrls() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("page.html"), "<p>ad</p>");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/page.html").openConnection();
        assertEquals(200, GreedyGameNetworkBridge.httpUrlConnectionGetResponseCode(connection));
        InputStream in = GreedyGameNetworkBridge.urlConnectionGetInputStream(connection);
        assertEquals("<p>ad</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        // The bridge registers the returned stream against its connection, and disconnecting
        // removes that entry again.
        assertTrue(NetworkBridge.trackedStreams.get(connection) == in);
        GreedyGameNetworkBridge.httpUrlConnectionDisconnect(connection);
        assertFalse(NetworkBridge.trackedStreams.containsKey(connection));
        try {
            // No impag.json exists in the folder, so the server answers 404 and
            // HttpURLConnection.getInputStream throws FileNotFoundException.
            GreedyGameNetworkBridge.urlConnectionGetInputStream(new URL(server.adRequestUrl()).openConnection());
            fail();
        } catch (FileNotFoundException expected) {
        }

        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "/event").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = GreedyGameNetworkBridge.urlConnectionGetOutputStream(post)) {
            out.write("id=7".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, GreedyGameNetworkBridge.httpUrlConnectionGetResponseCode(post));
        // The server records the method, path and body on one line.
        assertTrue(server.requests.contains("POST /event id=7"));

        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        GreedyGameNetworkBridge.webviewLoadUrl(webView, server.baseUrl() + "/page.html");
        // Besides being logged, the URL must still reach the WebView.
        assertEquals(server.baseUrl() + "/page.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoBridgeReportsAndStartsTheView() {
        VideoView videoView = new VideoView(RuntimeEnvironment.getApplication());
        // Playing through the bridge both reports the view and starts it.
        GreedyGameVideoBridge.VideoViewPlay(videoView);
        assertTrue(reports().contains(videoView));
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }
}
