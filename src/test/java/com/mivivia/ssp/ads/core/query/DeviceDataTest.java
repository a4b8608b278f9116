/*
 * Checks two device-level behaviours in a Robolectric app. The first is that an ad request's query
 * string carries values read from the device. The second is that the debug logger writes to logcat
 * and to a file only when a static flag or a stored preference switches it on. The first test
 * clears DeviceInfo's cached instance and DebugLogger's context. It then fakes each source (secure
 * settings, system properties, package version, stored prefs and time zone) before sending one
 * request, so every expected value traces back to one of those fakes.
 */
package com.mivivia.ssp.ads.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.mivivia.ssp.ads.AdTestSupport;
import com.mivivia.ssp.ads.core.device.DeviceInfo;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.PrefsStore;
import com.mivivia.ssp.ads.vast.AdRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest extends AdTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adRequestsCarryTheDeviceData() throws Exception {
        // DeviceInfo collects once per process: start from a device not yet read.
        Field instance = DeviceInfo.class.getDeclaredField("instance");
        // The static field is private; setting it to null makes the next request read the device
        // afresh instead of reusing values from an earlier test.
        instance.setAccessible(true);
        instance.set(null, null);
        DebugLogger.appContext = null;
        // Binding the Play services advertising-id service fails, so the expected query carries an
        // empty gaid and lmt=0.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Two operator codes: the expected query takes mcc=404 and mnc=10 from the first code,
        // 40410, and sends the two codes as nplmn1 and nplmn2.
        ShadowSystemProperties.override("gsm.operator.numeric", "40410,40445");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3";
        new PrefsStore(app).putValue("lastFix", "1700000000");
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, so utcoffset is 5*60+30 = 330 minutes; the old default zone is
        // restored in finally so other tests keep it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            new AdRequest(app, "site-4", 640, 360, listener, null, 1).adRequest();
            // Waits until the server has received the ad request before its line is read.
            assertTrue(waitFor(() -> hits("GET /impag") == 1));
        } finally {
            TimeZone.setDefault(zone);
        }
        String request = server.requests.get(0);
        // The language is taken from the JVM default locale rather than written out, so the check
        // holds on any machine.
        assertTrue(request, request.contains("&adid=a1b2c3&gaid=&lmt=0&mcc=404&mnc=10&appver=2.3&lang="
                + Locale.getDefault().getLanguage() + "&nplmn1=40410&nplmn2=40445&utcoffset=330&test=0&lastfix=1700000000&"));
    }

    @Test
    public void debugLogGoesToLogcatAndTheLogFileOnlyWhenEnabled() throws Exception {
        // With a context set, the logger can reach the external files dir and the tr_pref
        // preferences.
        DebugLogger.appContext = app;
        File log = new File(app.getExternalFilesDir(null), "tr_logs.txt");
        // Neither the flag nor the preference is on yet, so neither a file nor a logcat line may
        // appear.
        DebugLogger.logInfo("MiviVia", "quiet");
        assertFalse(log.exists());
        assertTrue(ShadowLog.getLogsForTag("MiviVia").isEmpty());

        DebugLogger.debugEnabled = true;
        try {
            DebugLogger.logInfo("MiviVia", "flag on");
        } finally {
            // Reset in finally so the static flag does not leak into later tests.
            DebugLogger.debugEnabled = false;
        }
        // The second way to switch logging on is a stored int 1 under enable_debug in tr_pref;
        // commit writes synchronously, so the next call sees it.
        app.getSharedPreferences("tr_pref", Context.MODE_PRIVATE).edit().putInt("enable_debug", 1).commit();
        DebugLogger.logError("MiviVia", "pref on");

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // Each line ends with the level, tag and message, separated by tabs; 4 and 6 are Log.INFO
        // and Log.ERROR, matching logInfo and logError.
        assertTrue(lines.get(0).endsWith("\t4\tMiviVia\tflag on"));
        assertTrue(lines.get(1).endsWith("\t6\tMiviVia\tpref on"));
        assertEquals(2, ShadowLog.getLogsForTag("MiviVia").size());
    }
}
