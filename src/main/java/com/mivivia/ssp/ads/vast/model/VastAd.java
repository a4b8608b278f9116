/*
 * Carries a parsed VAST ad: its type, wrapper target, click-through and lists of trackers,
 * impressions, click trackers, media files and error URLs. The constructor starts every list
 * empty, so a fresh ad has no null lists, and AdRequest may swap some for merged lists. Being
 * Serializable lets it travel in an Intent bundle.
 */
package com.mivivia.ssp.ads.vast.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a VAST Ad element
 */
public final class VastAd implements Serializable {
	public String version;
    public String adType;
    public String wrapperUrl;
	public String clickThrough;

	public List<Tracking> trackings;
	private List<Tracking> hiddenTrackings;
	private List<Tracking> backupTrackings;

	public List<Impression> impressions;

	public List<ClickTracking> clickTrackings;

	public List<MediaFile> mediaFiles;

	public List<ErrorLog> errors;

	public VastAd() {
		trackings = new ArrayList<Tracking>();
		hiddenTrackings = new ArrayList<Tracking>();
		backupTrackings = new ArrayList<Tracking>();
		impressions = new ArrayList<Impression>();
		clickTrackings = new ArrayList<ClickTracking>();
		mediaFiles = new ArrayList<MediaFile>();
		errors = new ArrayList<ErrorLog>();
	}
}
