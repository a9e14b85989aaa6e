/*
 * Checks what each entry of a song starts: the YouTube entry opens YoutubeActivity_ with its
 * video, a niconico entry hands its URL to an installed PVSTAR player, and every playing entry
 * also starts TouchGuardService. Each test starts on the first song's entry list.
 * checkActivities(true) is set so that startActivity throws for an intent no installed activity
 * resolves, instead of passing silently.
 */
package com.synodor.app.schfespractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PlayEntryTest {

	private static final String NICONICO_URL = "http://www.nicovideo.jp/watch/sm9";

	private ShadowApplication mApp;
	private TopActivity mActivity;

	@Before
	public void openSong() {
		mApp = shadowOf(TestApp.app());
		mApp.checkActivities(true);
		mActivity = TestApp.launch().get();
		TestApp.tap(mActivity, 0);
		// After this clear, the queue holds only services the tapped entry starts;
		// getNextStartedService takes them out one at a time.
		mApp.clearStartedServices();
	}

	@Test
	public void youtubeEntryPlaysItsVideoUnderTheTouchGuard() {
		TestApp.tap(mActivity, 0);

		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(YoutubeActivity_.class.getName(), intent.getComponent().getClassName());
		// Built from the intent the app actually sent, so the generated class reads videoId from
		// the real extra.
		YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity_.class, intent).setup().get();
		WebView webView = (WebView) player.findViewById(R.id.web_view);
		assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTouchGuardStarted();
	}

	@Test
	public void niconicoEntryPrefersPvstarPro() {
		// With both players installed, the intent must name the Pro package.
		installPlayer(SongDetailFragment.PACKAGE_NAME_PVSTAR);
		installPlayer(SongDetailFragment.PACKAGE_NAME_PVSTAR_PRO);
		TestApp.tap(mActivity, 1);

		assertPlayerOpened(SongDetailFragment.PACKAGE_NAME_PVSTAR_PRO);
		assertTouchGuardStarted();
	}

	@Test
	public void niconicoEntryFallsBackToPvstar() {
		installPlayer(SongDetailFragment.PACKAGE_NAME_PVSTAR);
		TestApp.tap(mActivity, 1);

		assertPlayerOpened(SongDetailFragment.PACKAGE_NAME_PVSTAR);
		assertTouchGuardStarted();
	}

	@Test
	public void niconicoEntryWithoutPlayerOffersTheStore() {
		TestApp.tap(mActivity, 1);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.dialog_title_need_pvstar), shadowOf(dialog).getTitle());
		assertEquals(mActivity.getString(R.string.dialog_message_need_pvstar), shadowOf(dialog).getMessage());
		// With no player there is no playback, so no touch-guard service is started either.
		assertNull(mApp.getNextStartedService());

		// Nothing in the test resolves a market: URI, so the check is switched off before the
		// store link is opened.
		mApp.checkActivities(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		assertEquals("market://details?id=jp.co.asbit.pvstar",
				shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	/**
	 * Registers a made-up activity in the package whose filter accepts VIEW/DEFAULT on http, so
	 * the app's niconico intent resolves to it and the player counts as installed.
	 */
	private void installPlayer(String packageName) {
		ShadowPackageManager packageManager = shadowOf(mActivity.getPackageManager());
		ComponentName player = new ComponentName(packageName, packageName + ".Player");
		packageManager.addActivityIfNotPresent(player);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		packageManager.addIntentFilterForActivity(player, filter);
	}

	private void assertPlayerOpened(String packageName) {
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(NICONICO_URL, intent.getDataString());
		// The app pins the intent to the chosen player's package instead of leaving the choice to
		// the system.
		assertEquals(packageName, intent.getPackage());
	}

	private void assertTouchGuardStarted() {
		Intent service = mApp.getNextStartedService();
		assertEquals(TouchGuardService.class.getName(), service.getComponent().getClassName());
		assertEquals(TouchGuardService.SERVICE_ACTION_START,
				service.getIntExtra(TouchGuardService.EXTRA_NAME_SERVICE_ACTION, 0));
	}
}
