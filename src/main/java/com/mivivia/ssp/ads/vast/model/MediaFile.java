/*
 * Holds one VAST media file's size, URL, MIME type and bitrate, all as strings.
 */
package com.mivivia.ssp.ads.vast.model;

import java.io.Serializable;

/**
 * A VAST MediaFile element.
 */
public final class MediaFile implements Serializable {
	public String width;
	public String height;
	public String url;
	public String mimeType;
	public String bitrate;
}
