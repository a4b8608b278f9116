package com.mivivia.ssp.ads.core;

/**
 * Width and height of a requested ad, in dp.
 */
public final class AdSize {
    public int width;
    public int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
