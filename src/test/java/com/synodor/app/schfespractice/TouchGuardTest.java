/*
 * Checks the touch-guard overlay: TouchGuardService, started the way the app starts it, puts one
 * layer view on the window manager, and the TouchGuard it holds plays the chosen sound when that
 * layer is touched. Intents the service is sent later (close, restart, stop) are taken from the
 * started-service queue and fed back through the controller with a new start id, since the
 * controller does not deliver them itself. Playback is counted only after idling one LOOPER_MILLIS
 * past each touch.
 */
package com.synodor.app.schfespractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.synodor.app.schfespractice.setting.PrefUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TouchGuardTest {

	@Test
	public void layerShowsExpandedCollapsesExpandsAndCloses() {
		ServiceController<TouchGuardService> service = startTouchGuard();
		// The service must run in the foreground, with a notification, while the layer is up.
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		View layer = layer();
		DisplayMetrics metrics = TestApp.app().getResources().getDisplayMetrics();
		int buttonSize = TestApp.app().getResources().getDimensionPixelSize(R.dimen.button_size);
		assertParams(layer, metrics.heightPixels, 0);
		assertEquals(2003, ((WindowManager.LayoutParams) layer.getLayoutParams()).type);
		assertEquals(View.GONE, layer.findViewById(R.id.expand_button).getVisibility());

		layer.findViewById(R.id.collapse_button).performClick();
		// Collapsed, the layer is one button high, and y becomes minus half the screen plus half a
		// button: with a 1920 px screen and 150 px buttons, y = -960 + 75 = -885.
		assertParams(layer, buttonSize, -(metrics.heightPixels / 2) + (buttonSize / 2));
		assertEquals(View.GONE, layer.findViewById(R.id.collapse_button).getVisibility());
		assertEquals(View.VISIBLE, layer.findViewById(R.id.expand_button).getVisibility());

		layer.findViewById(R.id.expand_button).performClick();
		assertParams(layer, metrics.heightPixels, 0);
		assertEquals(View.VISIBLE, layer.findViewById(R.id.collapse_button).getVisibility());

		service.get().onConfigurationChanged(new Configuration());
		// A configuration change replaces the layer with a newly built view, and there is still
		// only one.
		assertNotSame(layer, layer());

		layer().findViewById(R.id.close_button).performClick();
		// Closing takes effect when the command the close button sent is run: the layer is
		// removed, foreground ends and the service stops itself.
		service.withIntent(shadowOf(TestApp.app()).getNextStartedService()).startCommand(0, 2);
		assertTrue(layers().isEmpty());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void restartAndRotationKeepOneLayerAndOneLoop() {
		ServiceController<TouchGuardService> service = startTouchGuard();
		TestApp.idle(TouchGuard.LOOPER_MILLIS);
		// This is the number of messages pending after one loop period; if the rebuild after
		// rotation started a second loop, the count would grow.
		int queued = queuedMessages();

		service.get().onConfigurationChanged(new Configuration());
		TestApp.idle(TouchGuard.LOOPER_MILLIS);
		assertEquals(queued, queuedMessages());

		TouchGuardService.start(TestApp.app());
		// Starting an already running service must not add a second layer.
		service.withIntent(shadowOf(TestApp.app()).getNextStartedService()).startCommand(0, 2);
		assertEquals(1, layers().size());
		TouchGuardService.stop(TestApp.app());
		service.withIntent(shadowOf(TestApp.app()).getNextStartedService()).startCommand(0, 3);
		assertTrue(layers().isEmpty());
	}

	@Test
	public void tapPlaysTheChosenSoundAtTheSetVolumeAtMostOncePerInterval() throws Exception {
		PrefUtils.getSettingPref(TestApp.app()).edit()
				.putString(PrefUtils.KEY_SE_SELECT, "2").putInt(PrefUtils.KEY_SE_VOLUME_SETTING, 40).commit();
		TouchGuard touchGuard = TestApp.field(startTouchGuard().get(), "mTouchGuard");
		ShadowSoundPool sounds = shadowOf((SoundPool) TestApp.field(touchGuard, "mSoundPool"));

		touch(MotionEvent.ACTION_DOWN);
		TestApp.idle(TouchGuard.LOOPER_MILLIS);
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.se002).size());
		assertEquals(0.4f, sounds.getResourcePlaybacks(R.raw.se002).get(0).leftVolume, 0.001f);
		assertFalse(sounds.wasResourcePlayed(R.raw.se001));

		// A second finger within the interval is not heard; one after it is.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		TestApp.idle(TouchGuard.LOOPER_MILLIS);
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.se002).size());
		TestApp.idle(TouchGuard.PLAY_SE_INTERVAL);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		TestApp.idle(TouchGuard.LOOPER_MILLIS);
		assertEquals(2, sounds.getResourcePlaybacks(R.raw.se002).size());

		// A finger held down sounds again when it lifts.
		TestApp.idle(200);
		touch(MotionEvent.ACTION_UP);
		TestApp.idle(TouchGuard.LOOPER_MILLIS);
		assertEquals(3, sounds.getResourcePlaybacks(R.raw.se002).size());
	}

	@Test
	public void switchedOffMakesNoSound() throws Exception {
		PrefUtils.getSettingPref(TestApp.app()).edit().putBoolean(PrefUtils.KEY_SE_CHECKBOX, false).commit();
		TouchGuard touchGuard = TestApp.field(startTouchGuard().get(), "mTouchGuard");

		touch(MotionEvent.ACTION_DOWN);
		TestApp.idle(TouchGuard.LOOPER_MILLIS);
		// With the sound switched off, no SoundPool is created at all.
		assertNull(TestApp.field(touchGuard, "mSoundPool"));
	}

	/** Starts the service the way the app does and runs the start command it sent. */
	private static ServiceController<TouchGuardService> startTouchGuard() {
		TouchGuardService.start(TestApp.app());
		Intent intent = shadowOf(TestApp.app()).getNextStartedService();
		// The controller calls onStartCommand directly with startId 1; later commands in a test
		// use 2 and 3.
		return Robolectric.buildService(TouchGuardService.class, intent).create().startCommand(0, 1);
	}

	private static int queuedMessages() {
		ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
		// Size of the main looper's pending message queue, including delayed messages that are not
		// yet due.
		return queue.internalGetSize();
	}

	private static List<View> layers() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(TestApp.app().getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	private static View layer() {
		// Every caller expects exactly one layer; a second one would mean a duplicate overlay.
		assertEquals(1, layers().size());
		return layers().get(0);
	}

	private static void assertParams(View layer, int height, int y) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) layer.getLayoutParams();
		assertEquals(TestApp.app().getResources().getDisplayMetrics().widthPixels, params.width);
		assertEquals(height, params.height);
		assertEquals(y, params.y);
	}

	/** A touch on the layer where no button lies. */
	private static void touch(int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 10;
		coords[0].y = 300;
		coords[1].x = 20;
		coords[1].y = 400;
		// DOWN and UP carry only pointer 0 at (10, 300); a pointer-down event carries both, with
		// pointer 1 at (20, 400).
		int pointers = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
		layer().dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
