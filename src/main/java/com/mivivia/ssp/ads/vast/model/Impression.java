package com.mivivia.ssp.ads.vast.model;

import java.io.Serializable;

/**
 * A VAST Impression element.
 */
public final class Impression implements Serializable {
	/**
	 * Impression URL. AdRequest merges these across Wrapper responses.
	 */
	public String url;
}
