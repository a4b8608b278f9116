package com.mivivia.ssp.ads.core.device;

/**
 * This is a general utility class for basic String operations.
 */
public final class StringUtils {
    public StringUtils() {
    }

    public static boolean isNullOrEmpty(String input) {
        // A whitespace-only string counts as non-empty.
        return input == null || input.length() == 0;
    }
}
