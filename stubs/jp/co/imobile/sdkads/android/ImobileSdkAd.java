/*
 * Stand-in for the i-mobile ad SDK (an outside ad service that is not rebuilt here). It shows no
 * ad: each call the app makes is logged with android.util.Log, so that a run can see it, and a
 * forced ad counts as closed at once.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.util.Log;

public class ImobileSdkAd {

	private static final String TAG = "ImobileSdkAd";

	public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
		Log.i(TAG, "registerSpotFullScreen " + publisherId + " " + mediaId + " " + spotId);
	}

	public static void start(String spotId) {
		Log.i(TAG, "start " + spotId);
	}

	public static void startAll() {
		Log.i(TAG, "startAll");
	}

	public static void stopAll() {
		Log.i(TAG, "stopAll");
	}

	public static void activityDestory() {
		Log.i(TAG, "activityDestory");
	}

	public static void showAd(Activity activity, String spotId) {
		Log.i(TAG, "showAd " + spotId);
	}

	public static void showAdForce(Activity activity, String spotId, ImobileSdkAdListener listener) {
		Log.i(TAG, "showAdForce " + spotId);
		listener.onAdCloseCompleted();
	}
}
