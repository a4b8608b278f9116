/*
 * Shows the ad that MiviViaInterstitial put in its static field just before starting this
 * activity. It drops queued entries that are too old or too new relative to the launch time passed
 * in the intent, then adds the first fresh web view creative to a frame layout. A callback
 * registered on the interstitial finishes the activity after a browser launch when close on click
 * is set. A delayed handler message adds a close button after the time passed in the intent.
 * Pause, resume and destroy are passed on to the shown web view.
 */
package com.mivivia.ssp.ads.banner.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.mivivia.ssp.ads.banner.views.CreativeWebView;
import com.mivivia.ssp.ads.common.MiviVia;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.ViewVisibility;
import com.mivivia.ssp.ads.core.device.WebViewLifecycle;

import java.lang.ref.WeakReference;

public class MiviViaInterstitialActivity extends Activity {

    FrameLayout container;
    MiviViaInterstitial interstitial;
    ImageButton closeButton;
    private CreativeWebView adView;
    private long adTime;

    /**
     * Needs container to exist already, since it is recolored and emptied here; a null
     * interstitial leaves an empty screen.
     */
    private void attachAd(MiviViaInterstitial interstitialView) {
        interstitial = interstitialView;
        if (interstitial == null) {
            return;
        }

        // The listener holds this activity, and onDestroy sets it back to null.
        interstitial.setBrowserLaunchListener(new BrowserLaunchListener() {
            @Override
            public void onBrowserLaunched() {
                if (interstitial != null && interstitial.shouldCloseOnClick()) {
                    finish();
                }
            }
        });

        int bgColor = Color.WHITE;
        // Falls back to white when the configured hex string does not parse.
        try {
            bgColor = Color.parseColor(MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX);
        } catch (Exception e) {
            DebugLogger.logDebug("MiviVia", "could not parse color " + MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX);
        }
        container.setBackgroundColor(bgColor);
        container.removeAllViews();

        // remove view from existing parent
        if (interstitial.getParent() != null) {
            ((ViewGroup) interstitial.getParent()).removeView(interstitial);
        }

        // skip through expired ads
        InterstitialEntry entry;
        // The loop body is empty; poll removes each entry it reads, the kept one too, so the shown
        // ad leaves the queue. Example: with adTime 100000, an entry at 30000 is 70000 old, over
        // the 60000 lifespan, and is dropped; an entry at 50000 is kept. An entry newer than
        // adTime gives a negative age and is dropped too. If every entry goes, entry ends null.
        while ((entry = interstitial.getInterstitialQueue().poll()) != null
                && (adTime - entry.getTime() > MiviViaInterstitial.AD_LIFESPAN || adTime - entry.getTime() < 0));

        // show the first unexpired ad if it is a web view
        if (entry != null && entry.getView() instanceof CreativeWebView) {
            adView = (CreativeWebView) entry.getView();

            // Points the wrapped context at this activity so the web view runs against it.
            if (adView.getContext() instanceof MutableContextWrapper) {
                ((MutableContextWrapper) adView.getContext()).setBaseContext(this);
            }

            // orientation locking, left as is for 1x1 ads
            if (adView.getAdWidth() != 1 || adView.getAdHeight() != 1) {
                final int orientation = adView.getOrientation();
                if (!this.isFinishing()) {
                    // The current rotation picks the normal or reverse lock: portrait uses reverse
                    // only at 180 degrees, landscape uses reverse at 180 or 270. Any other
                    // orientation value requests nothing.
                    final int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (rotation != Surface.ROTATION_180) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        }
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                    }
                }
            }

            container.addView(adView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Web content debugging needs API 19 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DebugLogger.debugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        container = new FrameLayout(this);
        setContentView(container);

        // defaults to now if no ad time was passed
        adTime = getIntent().getLongExtra(MiviViaInterstitial.KEY_AD_TIME, System.currentTimeMillis());
        // The static field is set by show() right before it starts this activity.
        attachAd(MiviViaInterstitial.sInterstitialView);

        // close button
        long showCloseButtonAfter = getIntent().getLongExtra(MiviViaInterstitial.KEY_CLOSE_BUTTON_TIME, 0);
        // With the default delay of 0 the button is added on the next pass of the message loop.
        new CloseButtonHandler(this).sendEmptyMessageDelayed(CloseButtonHandler.MSG_SHOW_CLOSE_BUTTON, showCloseButtonAfter);
    }

    @Override
    protected void onDestroy() {
        if(adView != null) {
            // Detached first so the destroyed web view is no longer in the layout.
            ViewVisibility.removeFromParent(adView);
            adView.destroy();
        }

        if (interstitial != null) {
            interstitial.setBrowserLaunchListener(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // adView is null when no web view creative was attached.
        WebViewLifecycle.resumeWebView(adView);
        super.onResume();
    }

    @Override
    protected void onPause() {
        WebViewLifecycle.pauseWebView(adView);
        super.onPause();
    }

    /**
     * Static, holding only a weak reference, so a pending delayed message does not keep a finished
     * activity alive.
     */
    static final class CloseButtonHandler extends Handler {
        static final int MSG_SHOW_CLOSE_BUTTON = 100;
        WeakReference<MiviViaInterstitialActivity> activityRef;

        CloseButtonHandler(final MiviViaInterstitialActivity activity) {
            this.activityRef = new WeakReference<MiviViaInterstitialActivity>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final MiviViaInterstitialActivity activity = activityRef.get();
            // The null checks make the message do nothing after the activity is collected, and at
            // most one button is ever added.
            if (msg.what == MSG_SHOW_CLOSE_BUTTON && activity != null && activity.container != null && activity.closeButton == null) {
                ImageButton closeButton = new ImageButton(activity);
                closeButton.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
                closeButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                closeButton.setBackgroundColor(Color.TRANSPARENT);
                activity.closeButton = closeButton;
                activity.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        activity.finish();
                    }
                });
                // Added after the ad view, so it is drawn on top of it.
                activity.container.addView(activity.closeButton);
            }
        }
    }
}
