package com.mivivia.ssp.ads.vast.model;

import java.io.Serializable;

/**
 * Represents the VAST Error element
 */
public final class ErrorLog implements Serializable {
	/**
	 * URL for reporting errors. Serializable so the ad can pass through an Intent.
	 */
	public String url;
}
