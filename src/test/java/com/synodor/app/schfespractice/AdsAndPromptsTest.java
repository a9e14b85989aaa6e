/*
 * Checks how the top screen drives the ad calls and its one-time rate and guide prompts. Ad calls
 * are read back from log lines written under the "ImobileSdkAd" tag, so each test clears ShadowLog
 * before the step it checks. Dialog timing is checked by moving the main looper's clock with
 * TestApp.idle. The prompt counts carry over across launches and resumes within one test, which is
 * how the 31st resume and the third start are reached.
 */
package com.synodor.app.schfespractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPromptsTest {

	@Test
	public void adSpotsFollowTheActivityLifecycle() {
		// launch() runs create through resume, so these five calls must come in this order: both
		// full-screen spots registered, each started, then startAll.
		ActivityController<TopActivity_> controller = TestApp.launch();
		assertEquals(Arrays.asList("registerSpotFullScreen 9838 109053 252727",
				"registerSpotFullScreen 9838 109053 252728", "start 252727", "start 252728", "startAll"), adCalls());

		ShadowLog.clear();
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("stopAll", "activityDestory"), adCalls());
	}

	@Test
	public void menuShowsTheWallAd() {
		TopActivity activity = TestApp.launch().get();
		ShadowLog.clear();

		shadowOf(activity).clickMenuItem(R.id.action_wall_ad);
		assertEquals(Arrays.asList("showAd 252727"), adCalls());
	}

	@Test
	public void backOnTheListShowsTheForcedAdAndLeavesBackOnEntriesDoesNot() {
		TopActivity activity = TestApp.launch().get();
		TestApp.tap(activity, 0);
		ShadowLog.clear();

		// The first back only pops the song's entries back to the list, so no ad is shown and
		// nothing finishes; idle(0) lets the pop run.
		activity.onBackPressed();
		TestApp.idle(0);
		assertFalse(activity.isFinishing());
		assertTrue(adCalls().isEmpty());

		// Back on the list shows the forced ad, and because the close callback fires at once, the
		// activity finishes within the same call.
		activity.onBackPressed();
		assertEquals(Arrays.asList("showAdForce 252728"), adCalls());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateDialogAppearsOnceOnThe31stResume() {
		ActivityController<TopActivity_> controller = TestApp.launch();
		// launch() was resume 1, so this loop makes 30 resumes in all, and none of them may show
		// the rate dialog.
		for (int resume = 2; resume <= 30; resume++) {
			controller.pause().resume();
		}
		TestApp.idle(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		controller.pause().resume();
		// The 31st resume posts the dialog 1000 ms ahead: 999 ms is not enough, and the last 1 ms
		// shows it.
		TestApp.idle(999);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TestApp.idle(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.rate_dialog_title), shadowOf(dialog).getTitle());
		assertEquals(controller.get().getString(R.string.rate_dialog_message), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		assertEquals("market://details?id=com.synodor.app.schfespractice",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());

		// A later resume must not raise a new dialog, so the latest dialog is still the same
		// object.
		controller.pause().resume();
		TestApp.idle(1000);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void guideDialogAppearsOnceOnTheThirdStart() {
		TestApp.launch();
		TestApp.launch();
		TestApp.idle(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		TopActivity third = TestApp.launch().get();
		TestApp.idle(1000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(third.getString(R.string.guide_dialog_title), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		assertTrue(shadowOf(third).getNextStartedActivity().getDataString()
				.startsWith("market://details?id=com.synodor.app.trafficmonitor"));

		TestApp.launch();
		TestApp.idle(1000);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** What the ad stand-in was asked, in order. */
	private static List<String> adCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ImobileSdkAd")) {
			calls.add(item.msg);
		}
		return calls;
	}
}
