package com.mivivia.ssp.ads.core.device;

import android.content.Context;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

/**
 * Device values that DeviceInfo reads.
 */
public final class DeviceUtils {

    /**
     * Reads an Android system property through the hidden android.os.SystemProperties; empty when
     * it is not set or cannot be read.
     */
    public static String getSystemProperty(Context context, String name) {
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String value = (String) get.invoke(null, name);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The default user agent of the system WebView; it may be called off the main thread.
     */
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return "";
        }
    }
}
