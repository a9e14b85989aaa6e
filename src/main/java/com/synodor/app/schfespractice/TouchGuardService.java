/*
 * Runs the TouchGuard overlay as a started service, driven by an int extra on each start intent.
 * start and stop send SERVICE_ACTION_START or SERVICE_ACTION_STOP through startService. A start
 * replaces any existing overlay and moves the service to the foreground; a stop dismisses the
 * overlay, leaves the foreground and stops the service. The overlay is rebuilt on configuration
 * changes so its size follows the new screen.
 */
package com.synodor.app.schfespractice;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public class TouchGuardService extends Service {

	public static final String EXTRA_NAME_SERVICE_ACTION = "service_action";
	public static final int SERVICE_ACTION_START = 1;
	public static final int SERVICE_ACTION_STOP = 2;

	private static final int FOREGROUND_ID = 1;

	private TouchGuard mTouchGuard;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which falls back to START and shows the overlay
		// again.
		int action = SERVICE_ACTION_START;
		if (intent != null) {
			action = intent.getIntExtra(EXTRA_NAME_SERVICE_ACTION, SERVICE_ACTION_START);
		}
		// Any other action value does nothing, and the service stays sticky.
		switch (action) {
			case SERVICE_ACTION_START:
				startTouchGuard();
				startForeground(FOREGROUND_ID, new Notification());
				break;
			case SERVICE_ACTION_STOP:
				stopTouchGuard();
				stopForeground(true);
				stopSelf();
				break;
		}
		return START_STICKY;
	}

	private void startTouchGuard() {
		// A start while the overlay is shown replaces it.
		stopTouchGuard();
		// The application context is passed, so the overlay keeps no reference to a caller's
		// activity.
		mTouchGuard = new TouchGuard(getApplicationContext());
		mTouchGuard.showLayer();
	}

	private void stopTouchGuard() {
		if (mTouchGuard != null) {
			mTouchGuard.dismissLayer();
			mTouchGuard = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calling dismissLayer and then showLayer on the same object measures the display again
		// for the new configuration.
		if (mTouchGuard != null) {
			mTouchGuard.dismissLayer();
			mTouchGuard.showLayer();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * サービスを開始する
	 * @param context コンテキスト
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, TouchGuardService.class);
		intent.putExtra(TouchGuardService.EXTRA_NAME_SERVICE_ACTION, TouchGuardService.SERVICE_ACTION_START);
		context.startService(intent);
	}

	/**
	 * サービスを停止する
	 * @param context コンテキスト
	 */
	public static void stop(Context context) {
		Intent intent = new Intent(context, TouchGuardService.class);
		intent.putExtra(TouchGuardService.EXTRA_NAME_SERVICE_ACTION, TouchGuardService.SERVICE_ACTION_STOP);
		// startService creates the service if it is not running, so a stop with no overlay still
		// runs the stop path and ends the service.
		context.startService(intent);
	}
}
