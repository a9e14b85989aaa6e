/*
 * Hosts the song list screens in R.id.fragment_container and ties the ad SDK, the guide and rate
 * counters and the touch guard to the activity lifecycle. onAfterViews registers and starts two
 * full-screen ad spots, places a SongListFragment on first creation and counts a guide view.
 * onResume counts a rate view, stops TouchGuardService and resumes ads; onPause pauses them. Back
 * pops the fragment back stack, or, with an empty stack, shows a forced ad on the second spot and
 * finishes once it closes.
 */
package com.synodor.app.schfespractice;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.synodor.app.schfespractice.guide.GuideUtils;
import com.synodor.app.schfespractice.rate.RateUtils;
import com.synodor.app.schfespractice.setting.SettingActivity;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_top)
public class TopActivity extends ActionBarActivity {

	private static final String TAG = TopActivity.class.getSimpleName();

	@AfterViews
	void onAfterViews() {
		// The first spot backs the menu's wall ad and the second the exit ad in onBackPressed.
		ImobileSdkAd.registerSpotFullScreen(this
				, "9838", "109053", "252727");
		ImobileSdkAd.registerSpotFullScreen(this
				, "9838", "109053", "252728");
		ImobileSdkAd.start("252727");
		ImobileSdkAd.start("252728");

		// After a recreation the restored fragments and back stack are kept as they are.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			SongListFragment fragment = SongListFragment_.builder().build();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();
		}

		// Runs on every view setup, including after a recreation.
		GuideUtils.incrementCount(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		RateUtils.incrementCount(this);

		// Coming back to this activity removes the overlay that was started when an external
		// player opened.
		TouchGuardService.stop(this);

		ImobileSdkAd.startAll();
	}

	@Override
	protected void onPause() {
		super.onPause();

		ImobileSdkAd.stopAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ImobileSdkAd.activityDestory();
	}

	@Override
	public void onBackPressed() {
		int fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
		// Zero means the song list screen is showing. finish waits for the ad's close callback, so
		// the activity stays open while the ad is on screen.
		if (fragmentCount == 0) {
			ImobileSdkAd.showAdForce(this, "252728", new ImobileSdkAdListener() {
				@Override
				public void onAdCloseCompleted() {
					finish();
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_setting:
				showSettingActivity();
				break;
			case R.id.action_wall_ad:
				ImobileSdkAd.showAd(this, "252727");
				break;
			default:
				break;
		}

		// The superclass is called for every item, whether handled above or not.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 設定Activityを表示する
	 */
	private void showSettingActivity() {
		Intent intent = new Intent(TopActivity.this, SettingActivity.class);
		startActivity(intent);
	}
}
