package com.mivivia.ssp.ads.vast.model;

import java.io.Serializable;

/**
 * A VAST ClickTracking element.
 */
public final class ClickTracking implements Serializable {
	/**
	 * Click tracker URL. Serializable so the ad can pass through an Intent.
	 */
	public String url;
}
