/*
 * Intercepts the start of VideoView playback: it reports the view to CreativeInfoManager under a
 * fixed package tag, then starts it.
 */
package com.safedk.android.internal.partials;

import android.widget.VideoView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

public class GreedyGameVideoBridge {
    public static void VideoViewPlay(VideoView vaView) {
        Logger.d("GreedyGameVideo|SafeDK: Partial-Video> Lcom/safedk/android/internal/partials/GreedyGameVideoBridge;->VideoViewPlay(Landroid/widget/VideoView;)V");

        // An Exception from reporting is logged and dropped so that start() still runs; an Error
        // is not caught.
        try {
            Logger.d("VideoBridge", "VideoViewPlay: player " + vaView);
            CreativeInfoManager.onVideoViewPlay("com.greedygame.android", vaView);
        } catch (Exception e) {
            Logger.d("VideoBridge","exception in VideoViewPlay: " + e.getMessage());
        }
        vaView.start();
    }
}
