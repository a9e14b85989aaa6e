/*
 * Drives the settings screen, opened from the top screen's menu, the way a user would. A
 * preference row is tapped, its dialog is answered, and the result is read back through PrefUtils
 * or from SettingActivity's own SoundPool. The volume is stored as a whole number and played as a
 * fraction, so 30 becomes 0.3.
 */
package com.synodor.app.schfespractice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import com.synodor.app.schfespractice.setting.PrefUtils;
import com.synodor.app.schfespractice.setting.SettingActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private SettingActivity mSetting;

	@Before
	public void openSettingsFromTheMenu() {
		TopActivity top = TestApp.launch().get();
		shadowOf(top).clickMenuItem(R.id.action_setting);
		Intent intent = shadowOf(top).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		mSetting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	@Test
	public void volumeDialogSavesOnOkAndKeepsTheOldValueOtherwise() throws Exception {
		click(PrefUtils.KEY_SE_VOLUME_SETTING);
		volumeSeekBar().setProgress(30);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		assertEquals(30, PrefUtils.getSeVolume(mSetting));

		click(PrefUtils.KEY_SE_VOLUME_SETTING);
		assertEquals(30, volumeSeekBar().getProgress());
		volumeSeekBar().setProgress(90);
		// Cancelling after moving the bar must leave the saved 30 untouched.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		TestApp.idle(0);
		assertEquals(30, PrefUtils.getSeVolume(mSetting));

		click(PrefUtils.KEY_SE_CHECK);
		assertPlayed(R.raw.se001, 0.3f);
	}

	@Test
	public void choosingTheSecondSoundPreviewsIt() throws Exception {
		click(PrefUtils.KEY_SE_SELECT);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The dialog's dismissal saves the choice first; the preview reloads 250 ms after that.
		TestApp.idle(0);
		TestApp.idle(250);
		assertEquals(R.raw.se002, PrefUtils.getSeResourceId(mSetting));

		click(PrefUtils.KEY_SE_CHECK);
		// No volume was saved in this test, so 0.8 is what the preview plays without one.
		assertPlayed(R.raw.se002, 0.8f);
	}

	/** Taps the preference's row in the settings list. */
	@SuppressWarnings("deprecation")
	private void click(String key) {
		PreferenceScreen screen = mSetting.getPreferenceScreen();
		// The preference's order is passed as its list position, which holds only while no other
		// rows sit above it in the list.
		screen.onItemClick(mSetting.getListView(), null, mSetting.findPreference(key).getOrder(), 0);
		TestApp.idle(0);
	}

	private static SeekBar volumeSeekBar() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title first makes a wrong dialog fail here rather than at the cast.
		assertEquals("効果音のボリューム", shadowOf(dialog).getTitle());
		return (SeekBar) dialog.findViewById(R.id.se_volume_seekbar);
	}

	private void assertPlayed(int resId, float volume) throws Exception {
		// mSoundPool is SettingActivity's private field. Exactly one playback of the resource is
		// expected, with its left volume within 0.001.
		ShadowSoundPool sounds = shadowOf((SoundPool) TestApp.field(mSetting, "mSoundPool"));
		List<ShadowSoundPool.Playback> playbacks = sounds.getResourcePlaybacks(resId);
		assertEquals(1, playbacks.size());
		assertEquals(volume, playbacks.get(0).leftVolume, 0.001f);
	}
}
