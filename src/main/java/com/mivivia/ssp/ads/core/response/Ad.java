/*
 * Base holder for a parsed ad's size, format, price, creative code and click URL. The creator sets
 * source and markup afterwards, and only types in this package can subclass it.
 */
package com.mivivia.ssp.ads.core.response;

import java.util.HashMap;

/**
 * Represents an ad
 * Holds various properties of an ad
 */
public abstract class Ad {

    public int width;
    public int height;
    public String format;
    public String markup;
    public HashMap<String, Object> extras;
    public String source;
    public String price;
    public String creativeCode;
    public String clickUrl;

    /**
     * Package-private constructor for subclasses
     */
    Ad(int width, int height, String format,String csc, String clkurl, String price) {

        // extras always starts as an empty map, so callers can put values without a null check.
        this.extras = new HashMap<>();
        this.width = width;
        this.height = height;
        this.format = format;
        this.price = price;
        this.creativeCode = csc;
        this.clickUrl = clkurl;
    }
}
