/*
 * Gathers in one place the generated resource ids the video ad player uses: its layout, the views
 * it looks up inside that layout, and the two icons its mute button switches between.
 */
package com.mivivia.ssp.ads.common;

import com.mivivia.ssp.ads.R;

/**
 * The layout, view ids and icons of the video ad player.
 */
public final class AdResources {
    public static final int layoutVideoAd = R.layout.mivivia_video_ad;
    public static final int idVideoContainer = R.id.mivivia_video_container;
    public static final int idVideoView = R.id.mivivia_video_view;
    public static final int idSkipLayout = R.id.mivivia_skip_layout;
    public static final int idMuteButton = R.id.mivivia_mute_button;
    public static final int idCountdownText = R.id.mivivia_countdown_text;
    public static final int idAdContainer = R.id.mivivia_ad_container;
    public static final int iconMuted = R.drawable.mivivia_muted;
    public static final int iconUnmuted = R.drawable.mivivia_unmuted;
}
