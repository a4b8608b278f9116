/*
 * Plays a VAST video ad full screen. onCreate reads the ad from the launching intent, binds the
 * layout views and calls setupControls, which wires the mute and skip buttons and then
 * setupPlayer. setupPlayer picks a media file, fires impression URLs and registers prepare,
 * completion and error callbacks on the VideoView. After prepare, a one-thread scheduler sends a
 * message each second to progressTickHandler, which posts progressRunnable to update the countdown
 * and fire quartile trackers. releasePlayer is the shared exit for completion, error, skip, click
 * and a stopped player, and every tracking hit goes through fetchUrl.
 */
package com.mivivia.ssp.ads.vast.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.safedk.android.utils.Logger;
import com.mivivia.ssp.ads.common.AdResources;
import com.mivivia.ssp.ads.common.MiviVia;
import com.mivivia.ssp.ads.core.MiviViaListener;
import com.mivivia.ssp.ads.core.device.DebugLogger;
import com.mivivia.ssp.ads.core.device.ViewVisibility;
import com.mivivia.ssp.ads.vast.AdRequest;
import com.mivivia.ssp.ads.vast.model.ClickTracking;
import com.mivivia.ssp.ads.vast.model.ErrorLog;
import com.mivivia.ssp.ads.vast.model.Impression;
import com.mivivia.ssp.ads.vast.model.MediaFile;
import com.mivivia.ssp.ads.vast.model.Tracking;
import com.mivivia.ssp.ads.vast.model.VastAd;
import com.mivivia.ssp.ads.vast.fetch.VastFetchTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoAdActivity extends Activity {

	public RelativeLayout videoContainer;
	public VideoView videoView;

	/**
	 * Starts true to match the zero volume set in onPrepared; the mute listener flips it together
	 * with the volume and icon.
	 */
	boolean muted = true;

	/**
	 * onCreate sets this to true, so releasePlayer finishes the activity and impressions get the
	 * fixed suffix rather than a visibility query.
	 */
	public boolean fullScreen = false;
	/**
	 * Static, so one value is shared by every instance; 0 means the skip layout is never revealed.
	 */
	public static long skipDelayMillis = 5000;

	/**
	 * Created in onPrepared and shut down in releasePlayer; null until the video is prepared.
	 */
	ScheduledExecutorService progressExecutor;

	// Layout Parts
	public LinearLayout skipLayout;
	public ImageView muteButton;
	public TextView countdownText;
	public RelativeLayout adContainer;

	/**
	 * Touch coordinates from ACTION_DOWN and ACTION_UP; a move under touchSlop on both axes counts
	 * as a tap.
	 */
	float downX;
	float downY;
	float upX;
	float upY;
	float touchSlop;
	VastFetchTask urlFetchTask;

	public VastAd vastAd;
	public MiviViaListener listener;
	public int selectedMediaIndex;

	// Video progress variables
	boolean firstQuartileFired;
	/**
	 * Each quartile flag is set once, so each milestone fires at most once per activity instance.
	 */
	boolean midpointFired;
	boolean thirdQuartileFired;

	float screenWidth;
	float screenHeight;
	/**
	 * Set from the player in onPrepared and used for aspect scaling in onConfigurationChanged;
	 * both are 0 until prepare.
	 */
	float videoWidth;
	float videoHeight;

	/**
	 * Rounds to at most two decimals, e.g. 31.5789 formats as "31.58" and is parsed back to 31.58.
	 * The format uses a decimal point whatever the device's locale, as the parse expects.
	 */
	static double roundPercent(double perc) {
		return Double.valueOf(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(perc));
	}

	/**
	 * Converts a fixed 240dp to pixels, e.g. at a display density of 2.0 this returns 480.
	 */
	public static float toDefaultHeightPx(Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, context.getResources().getDisplayMetrics());
	}

	public static RelativeLayout.LayoutParams createCenteredLayoutParams(ViewGroup vg) {
		// getHeight is the measured height, which is 0 before the group has been laid out, so an
		// unmeasured group takes the fixed-height branch.
		final int heightCode = vg.getHeight();
		RelativeLayout.LayoutParams videoViewParams;

		// A height of 0 or equal to the WRAP_CONTENT (-2) or MATCH_PARENT (-1) constants gets a
		// fixed height of 240dp. Any other height fills the parent. Both cases are centered.
		if (heightCode == ViewGroup.LayoutParams.WRAP_CONTENT
				|| heightCode == ViewGroup.LayoutParams.MATCH_PARENT
				|| heightCode == 0) {
			videoViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) toDefaultHeightPx(AdRequest.context));
		} else {
			videoViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		return videoViewParams;
	}

	private void fetchUrl(String trackingUrl) {
		// Builds a new task for every URL, so trackers fired in a loop each get their own request.
		urlFetchTask = new VastFetchTask(null);
		urlFetchTask.execute(new String[]{trackingUrl});
	}

	/**
	 * Runs once per tick on the UI thread. The countdown uses whole seconds, e.g. duration 95000ms
	 * and position 20500ms leave 74s, shown as "01:14". Because the milestone checks form an
	 * else-if chain, at most one milestone fires per tick; if a tick jumps past two thresholds,
	 * the later one fires on the next tick.
	 */
	private final Runnable progressRunnable = new Runnable() {
		public final void run() {
			try {
				if (videoView.isPlaying()) {
					int remaining = (videoView.getDuration() - videoView.getCurrentPosition()) / 1000;
					String minutes = String.format("%02d", remaining / 60);
					String seconds = String.format("%02d", remaining % 60);
					String countdownStr = minutes + ":" + seconds;

					countdownText.setText(" Ad - ".concat(countdownStr));

					double currentPos = videoView.getCurrentPosition();
					double maxDuration = videoView.getDuration();
					// This equals the played fraction as a percent, e.g. 30000 of 120000ms gives
					// 25.0, which is not above 25, so firstQuartile waits for a later tick.
					double currentTimePlayed = 100 - ((maxDuration - currentPos) / maxDuration * 100);
					currentTimePlayed = roundPercent(currentTimePlayed);

					if (currentTimePlayed > 25 && !firstQuartileFired) {
						firstQuartileFired = true;
						fireEventTrackers("firstQuartile");
						if (listener != null) listener.onAdFirstQuartile();
					} else if (currentTimePlayed > 50 && !midpointFired) {
						midpointFired = true;
						fireEventTrackers("midpoint");
						if (listener != null) listener.onAdMidpoint();
					} else if (currentTimePlayed > 75 && !thirdQuartileFired) {
						thirdQuartileFired = true;
						fireEventTrackers("thirdQuartile");
						if (listener != null) listener.onAdThirdQuartile();
					}
				} else {
					// A player that is no longer playing ends the ad through the same exit as
					// completion.
					releasePlayer();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Picks the media file with the largest bitrate. Ties keep the earlier file, and while the kept
	 * value is 0 every later file replaces it. A missing or non-numeric bitrate throws into the
	 * catch below, which reports an error and closes. An empty list leaves the URL empty.
	 */
	private void setupPlayer() {
		try {
			String videoUrl = "";
			int maxBitrate = 0;

			// pick the media file with the highest value
			for (MediaFile mediaFile : vastAd.mediaFiles) {
				String url = mediaFile.url;
				int bitrate = Integer.parseInt(mediaFile.bitrate);

				// While the kept bitrate is 0, every file replaces it, e.g. bitrates 0, 500, 800
				// end with the 800 file.
				if (maxBitrate == 0) {
					maxBitrate = bitrate;
					videoUrl = url;
				}
				if (maxBitrate < bitrate) {
					maxBitrate = bitrate;
					videoUrl = url;
				}
			}

			// Holds the delayed skip reveal; releasePlayer and onDestroy clear its pending
			// callbacks.
			uiHandler = new Handler();

			Uri uri = Uri.parse(videoUrl);
			videoView.setVideoURI(uri);
			videoView.setZOrderMediaOverlay(true);
			videoView.setClickable(true);
			videoView.setBackgroundColor(Color.TRANSPARENT);

			// fire Impressions
			fireImpressions();

			// On prepare, playback starts, the container is shown, the video size is recorded, the
			// start tracker and onAdLoaded fire, the skip reveal is scheduled, and the progress
			// ticks begin.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public final void onPrepared(MediaPlayer mp) {
					mediaPlayer = mp;
					mp.start();
					adContainer.setVisibility(View.VISIBLE);
					videoHeight = mp.getVideoHeight();
					videoWidth = mp.getVideoWidth();

					fireEventTrackers("start");
					if (listener != null) listener.onAdLoaded();

					if (skipDelayMillis != 0)
						uiHandler.postDelayed(new Runnable() {
							public final void run() {
								skipLayout.setVisibility(View.VISIBLE);
								if (listener != null) listener.onAdSkipButtonEnabled();
							}
						}, skipDelayMillis);

					// Playback always starts silent, matching the initial muted flag.
					mediaPlayer.setVolume(0f, 0f);
					progressExecutor = Executors.newScheduledThreadPool(1);
					progressExecutor.scheduleWithFixedDelay(new Runnable() {
						public final void run() {
							// The scheduler thread touches no views; it only sends a message, and
							// ticks start at once and repeat 1000ms after each one finishes.
							progressTickHandler.sendMessage(progressTickHandler.obtainMessage());
						}
					}, 0, 1000, TimeUnit.MILLISECONDS);
				}
			});

			// Completion fires the tracker and listener before releasePlayer finishes the
			// activity.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public final void onCompletion(MediaPlayer mp) {
					fireEventTrackers("complete");
					if (listener != null) listener.onAdFinish();
					releasePlayer();
				}
			});

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public final boolean onError(MediaPlayer mp, int what, int extra) {
					handlePlayerError();
					releasePlayer();
					// Returning true marks the error as handled, so the completion listener is not
					// also called.
					return true;
				}
			});
		} catch (Exception ex) {
			// Reached for example when a bitrate fails Integer.parseInt.
			handlePlayerError();
			releasePlayer();
		}
	}

	private void fireImpressions() {
		try {
			for (Impression impression : vastAd.impressions) {
				String url = impression.url;
				if (fullScreen) {
					url += "&kvalid=0&kcause=1";
				} else {
					// For an inline player the query built from the container's visibility is
					// appended to each impression URL.
					url += new ViewVisibility().buildVisibilityQuery(videoContainer);
				}
				fetchUrl(url);
			}
		} catch (Exception ex) {
		}
	}

	private void fireErrorTrackers() {
		try {
			for (ErrorLog errorLog : vastAd.errors) {
				fetchUrl(errorLog.url);
			}
		} catch (Exception ex) {
		}
	}

	private void releasePlayer() {
		try {
			if (progressExecutor != null) {
				// Shutdown stops further ticks, and removing callbacks drops a skip reveal that
				// has not yet run.
				progressExecutor.shutdown();
			}
			if (uiHandler != null) {
				uiHandler.removeCallbacksAndMessages(null);
			}
			if (fullScreen) {
				// Full-screen playback ends the activity; an inline player is hidden and emptied
				// instead.
				finish();

			} else {
				videoContainer.setVisibility(View.GONE);
				videoContainer.removeAllViews();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The player is released before the skip tracker fires; the tracker still goes out because
	 * fetchUrl does not depend on the views.
	 */
	private View.OnClickListener createSkipListener() {
		return new View.OnClickListener() {
			public final void onClick(View v) {
				releasePlayer();
				fireEventTrackers("skip");
				if (listener != null) listener.onAdSkipClicked();
			}
		};
	}

	private View.OnClickListener createMuteListener() {
		return new View.OnClickListener() {
			public final void onClick(View v) {
				// Before prepare there is no player, so taps on the mute button do nothing.
				if (mediaPlayer != null) {
					if (muted) {
						muted = false;
						mediaPlayer.setVolume(1f, 1f);
						muteButton.setImageResource(AdResources.iconUnmuted);
						fireEventTrackers("unmute");
					} else {
						muted = true;
						mediaPlayer.setVolume(0f, 0f);
						muteButton.setImageResource(AdResources.iconMuted);
						fireEventTrackers("mute");
					}
				}
			}
		};
	}

	private void handlePlayerError() {
		fireErrorTrackers();
		if (listener != null) listener.onAdRequestFailed("Video Player Error");
	}

	// hide status bar while video is playing !
	private void hideSystemUi() {
		// Immersive flags hide both bars; onCreate re-applies them 2 seconds after the status bar
		// reappears.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						// hide nav bar
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						// hide status bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	public final void attachTouchListener() {
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent e) {
				try {
					float FUDGE_FACTOR = 20;
					// Recomputed on each event as 20dp in pixels, e.g. 60px at density 3.0.
					touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FUDGE_FACTOR, DebugLogger.appContext.getResources().getDisplayMetrics());

					int action = e.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN: {
							downX = e.getX();
							downY = e.getY();
							break;
						}

						case MotionEvent.ACTION_UP: {
							upX = e.getX();
							upY = e.getY();

							// a click has occurred:
							if (Math.abs(upX - downX) < touchSlop && Math.abs(upY - downY) < touchSlop) {
								// A tap fires every click-tracking URL and onAdClicked even when
								// clickThrough is null or empty; only the browser launch and
								// teardown need a URL.
								String url = vastAd.clickThrough;

								// Fire Click-Tracking URLs first
								try {
									for (ClickTracking clickTracking : vastAd.clickTrackings) {
										fetchUrl(clickTracking.url);
									}
								} catch (Exception ex) {
								}

								try {
									if (listener != null) listener.onAdClicked();
									if (url != null && url.length() != 0) {
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											// flags
											intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
													| Intent.FLAG_ACTIVITY_NEW_TASK);
											// The intent is started from AdRequest.context rather
											// than this activity, which is why
											// FLAG_ACTIVITY_NEW_TASK is set.
											safeStartActivity(AdRequest.context, intent);

										} catch (ActivityNotFoundException ex) {
										}

										if (fullScreen) {
											releasePlayer();
										} else {
											videoContainer.removeAllViews();
										}
									}

								} catch (Exception ex) {
								}
							}

							break;
						}
					}
				} catch (Exception ex2) {
				}
				// Returning true consumes every touch, so the view's own click handling never
				// runs.
				return true;
			}
		});
	}

	/**
	 * Matches eventName case-insensitively against each entry's event field and fetches that entry's
	 * url. Every matching entry fires. Nothing fires when none match.
	 */
	final void fireEventTrackers(String eventName) {
		try {
			// Any exception, such as a null event on an entry, ends the loop and skips the
			// remaining entries.
			for (Tracking tracking : vastAd.trackings) {
				// check if valid event
				if (tracking.event.equalsIgnoreCase(eventName)) {
					fetchUrl(tracking.url);
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void setupControls() {
		try {
			muteButton.setOnClickListener(createMuteListener());
			skipLayout.setOnClickListener(createSkipListener());
			// Listeners are attached before setupPlayer, so the controls work as soon as the
			// container appears.
			setupPlayer();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			// Checks the orientation of the screen
			Display screen = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			screen.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;

			// The smaller ratio fits the video inside the screen, e.g. a 1080x1920 screen and
			// 1280x720 video give 0.84375 and about 2.67, so the fitted size is 1080x607.
			float horizontalScaleRatio = screenWidth / videoWidth;
			float verticalScaleRatio = screenHeight / videoHeight;
			float minScaleRatio = Math.min(horizontalScaleRatio, verticalScaleRatio);
			float imageNewWidth = videoWidth * minScaleRatio;
			float imageNewHeight = videoHeight * minScaleRatio;

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				// A color string longer than 2 characters is parsed; otherwise landscape uses
				// black and portrait uses white.
				if (MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX.length() > 2) {
					videoContainer.setBackgroundColor(Color.parseColor(MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX));
				} else {
					videoContainer.setBackgroundColor(Color.BLACK);
				}
				// In landscape the container is made 60px wider and 70px taller than the screen
				// rather than using the fitted size.
				RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams((int) screenWidth + 60, (int) screenHeight + 70);
				adContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				adContainer.setLayoutParams(adContainerParams);

			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait shows the system bars again and sizes the container to the fitted
				// video.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				if (MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX.length() > 2) {
					videoContainer.setBackgroundColor(Color.parseColor(MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX));
				} else {
					videoContainer.setBackgroundColor(Color.WHITE);
				}
				RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams((int) imageNewWidth, (int) imageNewHeight);
				adContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				adContainer.setLayoutParams(adContainerParams);
			}

		} catch (Exception ex2) {
		}
	}

	private Handler uiHandler;
	/**
	 * Null until onPrepared; the mute listener checks it before changing volume.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, which Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        fullScreen = true;

		// The ad must be read before setupControls, since setupPlayer and fireImpressions read
		// vastAd.
		this.vastAd = (VastAd) getIntent().getSerializableExtra("AD");

		this.setContentView(AdResources.layoutVideoAd);

		this.videoContainer = this.findViewById(AdResources.idVideoContainer);
		this.videoView = this.findViewById(AdResources.idVideoView);
		this.skipLayout = this.findViewById(AdResources.idSkipLayout);
		this.muteButton = this.findViewById(AdResources.idMuteButton);
		this.countdownText = this.findViewById(AdResources.idCountdownText);
		this.adContainer = this.findViewById(AdResources.idAdContainer);

		if (MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX.length() > 2) {
			videoContainer.setBackgroundColor(Color.parseColor(MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX));
			adContainer.setBackgroundColor(Color.parseColor(MiviVia.INTERSTITIAL_AD_BG_COLOR_HEX));
		} else {
			videoContainer.setBackgroundColor(Color.WHITE);
			adContainer.setBackgroundColor(Color.WHITE);
		}

		// The listener comes from a static field and is set before setupControls so the prepare
		// callbacks can report.
		this.listener = AdRequest.listenerFullScreen;
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.videoContainer.getWindowToken(), 0);

		this.setupControls();
		hideSystemUi();
		this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			public final void onSystemUiVisibilityChange(int uiOptions) {
				// Only a cleared fullscreen flag triggers the delayed re-hide, so other visibility
				// changes leave the bars as they are.
				if ((uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							hideSystemUi();
						}
					}, 2000);
				}
			}
		});

		attachTouchListener();
	}

	@Override
	protected void onDestroy() {

		if (uiHandler != null) {
			// Only uiHandler is cleared here; the progress scheduler is stopped in releasePlayer.
			uiHandler.removeCallbacksAndMessages(null);
		}

		super.onDestroy();
	}

	// UI handler
	Handler progressTickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				playbackHandler.post(progressRunnable);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Runs progressRunnable on the thread that constructed the activity, so it can update the
	 * countdown text.
	 */
	private final Handler playbackHandler = new Handler();

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Logs a fixed message, ignores a null intent and otherwise starts the intent with the given
	 * context.
	 */
	public static void safeStartActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
