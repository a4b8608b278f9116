package com.mivivia.ssp.ads.vast.model;

import java.io.Serializable;

/**
 * A VAST Tracking element.
 */
public final class Tracking implements Serializable {
	/**
	 * Names the playback event that should trigger a request to url.
	 */
	public String event;
	public String url;
}
