/*
 * Decides whether an ad layout can be seen and encodes the first reason it can't as a
 * kvalid/kcause query fragment. buildVisibilityQuery checks app foreground state, screen power,
 * alpha, visibility flag and on-screen bounds, in that order. If the layout passes, it repeats the
 * checks on each ancestor up to the window root. The helpers read system services through
 * DebugLogger.appContext, which must be set before any call. Results pass through the
 * visibilityQuery field, so the value stored by the deepest recursive call is what the outermost
 * call returns.
 */
package com.mivivia.ssp.ads.core.device;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import java.util.List;

/**
 * A collection of methods to help with checking ad view visibility
 */
public final class ViewVisibility {
	/**
	 * Written at every level of the recursion and returned by the top call, so it holds whatever
	 * the last level stored.
	 */
	String visibilityQuery;

	/**
	 * Remove a view from its parent
	 */
	public static void removeFromParent(View v) {
		if (v != null && v.getParent() != null) {
			ViewGroup vg = (ViewGroup) v.getParent();
			vg.removeView(v);
		}
	}

	/**
	 * Checks to see if our application is in the foreground
	 */
	private static boolean isAppInForeground() {
		try {
			// A null context or a null process list throws here and falls through to the catch.
			ActivityManager am = (ActivityManager) DebugLogger.appContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
			String pkgName = DebugLogger.appContext.getPackageName();
			boolean inForegroundList = false;
			for (ActivityManager.RunningAppProcessInfo info : pids) {
				// The process name must equal the package name exactly, so a secondary process
				// such as one with a ":suffix" name does not count.
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& info.processName.equals(pkgName)) {
					inForegroundList = true;
				}
			}
			return inForegroundList;
		} catch (Exception e) {
		}
		// Reached only after an exception, and any such failure counts as being in the foreground.
		return true;
	}

	/**
	 * Checks whether our layout view is on the screen or not.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isOnScreen(ViewGroup layout) {
		try {
			WindowManager wm = (WindowManager) DebugLogger.appContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int[] location = { -1, -1 };
			layout.getLocationOnScreen(location);

			// Only a view lying wholly off the left or top edge fails: x=-300 with width 200 gives
			// -100 < 0, while x=-100 with width 200 passes.
			if (location[0] + layout.getWidth() < 0) {
				return false;
			}
			if (location[1] + layout.getHeight() < 0) {
				return false;
			}

			int screenWidth, screenHeight;
			try {
				Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} catch (NoSuchMethodError e) {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}
			// Only the top-left corner is compared, so a view starting at x=1000 on a 1080-wide
			// screen still counts as on screen.
			if (location[0] > screenWidth) {
				return false;
			}
			if (location[1] > screenHeight) {
				return false;
			}
		} catch (Exception e) {
			// A failure while measuring counts as on screen.
			return true;
		}

		return true;
	}

	/**
	 * Checks for some different reasons why our ad may not be visible and builds a query string based off the reasons.
	 * The parent chain is checked recursively.
	 */
	public final String buildVisibilityQuery(ViewGroup layout) {
		try {
			PowerManager pm = (PowerManager) DebugLogger.appContext.getSystemService(Context.POWER_SERVICE);
			// The first check that fails sets the fragment; any alpha other than 1.0, even 0.99,
			// counts as a reason below the screen-power check.
			if (!isAppInForeground()) {
				visibilityQuery = "&kvalid=1&kcause=4";
			} else if (!pm.isScreenOn()) {
				visibilityQuery = "&kvalid=1&kcause=5";
			} else if (layout.getAlpha() != 1.0) {
				visibilityQuery = "&kvalid=1&kcause=3";
			} else if (layout.getVisibility() != View.VISIBLE) {
				if (layout.getVisibility() == View.INVISIBLE) {
					visibilityQuery = "&kvalid=1&kcause=1";
				} else {
					visibilityQuery = "&kvalid=1&kcause=2";
				}
			} else if (!isOnScreen(layout)) {
				visibilityQuery = "&kvalid=0&kcause=2";
			} else {
				ViewParent vpt = layout.getParent();
				// The window root is recognised by its toString text and treated like having no
				// parent, ending the walk with kvalid=0&kcause=1 once every level has passed.
				if (vpt != null && vpt.toString().contains("android.view.ViewRootImpl")) {
					vpt = null;
				}
				if (vpt == null) {
					visibilityQuery = "&kvalid=0&kcause=1";
				} else {
					try {
						// The return value is dropped because the recursive call writes
						// visibilityQuery, which is returned below.
						buildVisibilityQuery((ViewGroup) vpt);
					} catch (ClassCastException e) {
						visibilityQuery = "&kvalid=0&kcause=1";
					}
				}
			}
		} catch (Exception e) {
			visibilityQuery = "&kvalid=0&kcause=1";
		}
		return visibilityQuery;
	}
}
