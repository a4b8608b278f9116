/*
 * Stand-in for the SafeDK ad-monitoring service, which no registry serves. It records, for each
 * SDK package, what that package opened or played, and hands the streams on.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import android.widget.VideoView;

import com.safedk.android.internal.TrackedInputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {
    /**
     * What each SDK package opened or played: URLs, file paths and video views, in order.
     */
    public static final Map<String, List<Object>> reports = new HashMap<>();

    private static synchronized void report(String sdkPackage, Object what) {
        reports.computeIfAbsent(sdkPackage, k -> new ArrayList<>()).add(what);
    }

    public static InputStream wrapInputStream(String sdkPackage, String url, InputStream in,
                                              Map<String, List<String>> headers) {
        report(sdkPackage, url);
        return in == null ? null : new TrackedInputStream(in);
    }

    public static OutputStream wrapOutputStream(String sdkPackage, String url, OutputStream out) {
        report(sdkPackage, url);
        return out;
    }

    public static FileOutputStream wrapFileOutputStream(String sdkPackage, String path, FileOutputStream out) {
        report(sdkPackage, path);
        return out;
    }

    public static void onFileInputStreamOpened(String sdkPackage, FileInputStream in, String path) {
        report(sdkPackage, path);
    }

    public static void onVideoViewPlay(String sdkPackage, VideoView videoView) {
        report(sdkPackage, videoView);
    }
}
