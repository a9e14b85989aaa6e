/*
 * Reads the sound-effect settings from the default shared preferences, and SettingActivity writes
 * them. A missing key falls back to a default: the effect is enabled, selection "1" and volume 80.
 */
package com.synodor.app.schfespractice.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.synodor.app.schfespractice.R;

public class PrefUtils {
    private static final String TAG = PrefUtils.class.getSimpleName();

    public static final String KEY_SE_CHECKBOX = "se_checkbox";
    public static final String KEY_SE_SELECT = "se_select";

    public static final String KEY_SE_VOLUME_SETTING = "se_volume_setting";
    public static final String KEY_SE_CHECK = "se_check";


    public static SharedPreferences getSettingPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isSeAvailable(Context context) {
        SharedPreferences pref = getSettingPref(context);
        return pref.getBoolean(KEY_SE_CHECKBOX, true);
    }

    public static int getSeResourceId(Context context) {
        SharedPreferences pref = getSettingPref(context);
        // The selection is stored as a string; "2" maps to se002 and any other number to se001,
        // while a non-numeric value makes parseInt throw NumberFormatException.
        String seSelect = pref.getString(KEY_SE_SELECT, "1");

        if (Integer.parseInt(seSelect) == 2) {
            return R.raw.se002;
        }

        return R.raw.se001;
    }

    public static int getSeVolume(Context context) {
        SharedPreferences pref = getSettingPref(context);
        // Returned as stored; SettingActivity divides it by 100, so 80 means a playback volume of
        // 0.8.
        return pref.getInt(KEY_SE_VOLUME_SETTING, 80);
    }
}
