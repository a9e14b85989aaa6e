/*
 * Counts calls to incrementCount in a private "guide" preference file and, once the counter passes
 * a threshold, shows a dialog after a delay that offers the traffic monitor app's store page.
 * incrementCount reads and bumps the counter, then posts showGuideDialog to a Handler.
 * showGuideDialog sets the already-guided flag for that package before building the dialog, so
 * later calls stop counting and never schedule it again. setAlreadyGuided writes that per-package
 * flag and is public, so it can also be set from outside.
 */
package com.synodor.app.schfespractice.guide;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.synodor.app.schfespractice.R;

public class GuideUtils {
    private static final String TAG = GuideUtils.class.getSimpleName();

    private static final String PREFERENCE_NAME = "guide";
    private static final String KEY_ALREADY_GUIDED = "already_guided_";
    private static final String KEY_COUNT = "count";
    private static final int BORDER_COUNT = 1;
    private static final long SHOW_DELAY = 1000;
    private static final String GUIDE_APP_PACKAGE_NAME = "com.synodor.app.trafficmonitor";
    private static final String TRAFFIC_MONITOR_LINK = "market://details?id=com.synodor.app.trafficmonitor&referrer=utm_source%3DSchfesPractice%26utm_medium%3Dapp";
    private static final String GOOGLE_PLAY_URL_PREFIX = "market://details?id=";

    /**
     * The threshold test uses the count read before incrementing: with BORDER_COUNT 1 the stored
     * values go 1, 2, 3, and the dialog is first scheduled on the third call, when the value read
     * is 2.
     */
    public static void incrementCount(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sp.getBoolean(KEY_ALREADY_GUIDED + GUIDE_APP_PACKAGE_NAME, false)) {
            return;
        }
        // Below Android 4.0 the method returns before touching the counter, so the guide never
        // appears there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        int count = sp.getInt(KEY_COUNT, 0);
        editor.putInt(KEY_COUNT, count + 1);
        // commit writes synchronously, so the new count is stored before the dialog is scheduled.
        editor.commit();
        if (count > BORDER_COUNT) {
            // A Handler made with the no-argument constructor binds to the calling thread's
            // Looper, so this must run on a thread that has one, such as the main thread; the
            // dialog shows there SHOW_DELAY ms, one second, later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGuideDialog(context);
                }
            }, SHOW_DELAY);
        }
    }

    private static void showGuideDialog(final Context context) {
        // The flag is written before the dialog is shown, so the guide counts as done whether the
        // user picks download, declines or backs out.
        setAlreadyGuided(context, GUIDE_APP_PACKAGE_NAME);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.guide_dialog_title)
                .setMessage(R.string.guide_dialog_message)
                .setPositiveButton(R.string.guide_dialog_button_download,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse(TRAFFIC_MONITOR_LINK);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No store app is installed; the dialog just closes.
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.guide_dialog_button_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The key is KEY_ALREADY_GUIDED plus the package name, giving each app its own flag, while
     * incrementCount checks only GUIDE_APP_PACKAGE_NAME.
     */
    public static void setAlreadyGuided(Context context, String packageName) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_ALREADY_GUIDED + packageName, true);
        editor.commit();
    }

}
