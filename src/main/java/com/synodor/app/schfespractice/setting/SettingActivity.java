/*
 * Settings screen built from R.xml.settings that lets the user choose a sound effect, set its
 * volume in a seek-bar dialog and play it as a check. onCreate wires listeners for the three
 * preferences, reads the saved volume and loads the selected sound into a one-stream SoundPool. A
 * new selection reloads mSoundId, and the volume dialog changes mSeVolume and the stored value
 * only on OK. The check preference plays mSoundId at mSeVolume, and onDestroy releases the pool.
 */
package com.synodor.app.schfespractice.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.synodor.app.schfespractice.R;

public class SettingActivity extends PreferenceActivity {
    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * Confirmed volume, used for playback and as the seek bar's starting position.
     */
    private int mSeVolume = 80;
    /**
     * Seek bar value held until the dialog's OK copies it into mSeVolume and the preferences.
     */
    private int mSeVolumeTemp = 80;

    private SoundPool mSoundPool;
    private int mSoundId;

    private Handler mHandler = new Handler();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        Preference seSelcetPref = findPreference(PrefUtils.KEY_SE_SELECT);
        if (seSelcetPref != null) {
            seSelcetPref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // onPreferenceChange runs before the new value is saved, and returning
                            // true lets it be saved afterwards, so the resource id is read 250 ms
                            // later to pick up the new selection instead of the old one.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int seId = PrefUtils.getSeResourceId(SettingActivity.this);
                                    mSoundId = mSoundPool.load(SettingActivity.this, seId, 0);
                                }
                            }, 250);
                            return true;
                        }
                    }
            );
        }

        Preference seVolumeSetPref = findPreference(PrefUtils.KEY_SE_VOLUME_SETTING);
        if (seVolumeSetPref != null) {
            seVolumeSetPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showSeVolumeSetDialog();
                            return true;
                        }
                    }
            );
        }

        Preference seCheckPref = findPreference(PrefUtils.KEY_SE_CHECK);
        if (seCheckPref != null) {
            seCheckPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            checkSeVolume();
                            return true;
                        }
                    }
            );
        }

        // Both start at the stored volume, so closing the dialog without OK leaves mSeVolume
        // unchanged.
        mSeVolume = PrefUtils.getSeVolume(this);
        mSeVolumeTemp = PrefUtils.getSeVolume(this);

        // One stream on the music stream, so the media volume also scales playback.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        int seId = PrefUtils.getSeResourceId(this);
        mSoundId = mSoundPool.load(this, seId, 0);

    }

    @Override
    protected void onDestroy() {
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        super.onDestroy();
    }

    private void showSeVolumeSetDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_se_volume_set, null);
        SeekBar seekbar = (SeekBar) view.findViewById(R.id.se_volume_seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSeVolumeTemp = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Because the listener is already attached, setting the progress copies mSeVolume into
        // mSeVolumeTemp when it differs from the bar's initial progress, which drops a value left
        // by an earlier dialog that was closed without OK.
        seekbar.setProgress(mSeVolume);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("効果音のボリューム");
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK is the only button; it updates the field and commits the preference,
                        // so PrefUtils.getSeVolume returns the new value.
                        mSeVolume = mSeVolumeTemp;
                        SharedPreferences pref = PrefUtils.getSettingPref(SettingActivity.this);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt(PrefUtils.KEY_SE_VOLUME_SETTING, mSeVolumeTemp);
                        editor.commit();
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void checkSeVolume() {
        // The volume percent becomes a float for both channels, so 80 gives 0.8f; priority 0, loop
        // 0 plays once, at normal rate 1.0f.
        mSoundPool.play(mSoundId,
                (float) mSeVolume / 100,
                (float) mSeVolume / 100,
                0, 0, 1.0f
        );
    }
}
