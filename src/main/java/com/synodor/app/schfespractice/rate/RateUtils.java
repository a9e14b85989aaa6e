/*
 * Counts calls to incrementCount in a private "rate" preference file and, once the stored count
 * exceeds 30, shows a prompt after one second that opens this app's own store page. incrementCount
 * returns at once when the already_showed flag is set. showRateDialog sets that flag before the
 * dialog appears, so counting stops after the prompt has been scheduled and shown.
 */
package com.synodor.app.schfespractice.rate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.synodor.app.schfespractice.R;

public class RateUtils {
    private static final String TAG = RateUtils.class.getSimpleName();

    private static final String PREFERENCE_NAME = "rate";
    private static final String KEY_ALREADY_SHOWED = "already_showed";
    private static final String KEY_COUNT = "conut";
    private static final int BORDER_COUNT = 30;
    private static final long SHOW_DELAY = 1000;
    private static final String GOOGLE_PLAY_URL_PREFIX = "market://details?id=";

    public static void incrementCount(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sp.getBoolean(KEY_ALREADY_SHOWED, false)) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        int count = sp.getInt(KEY_COUNT, 0);
        editor.putInt(KEY_COUNT, count + 1);
        editor.commit();
        // Unlike GuideUtils, this rereads the stored count after commit, so it tests the new
        // value: starting from 0, call n stores n, and the 31st call is the first where 31 > 30
        // schedules the dialog.
        if (sp.getInt(KEY_COUNT, 0) > BORDER_COUNT) {
            // Bound to the calling thread's Looper, so incrementCount needs a thread with one,
            // such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRateDialog(context);
                }
            }, SHOW_DELAY);
        }
    }

    private static void showRateDialog(final Context context) {
        // Set before showing, so any way of leaving the dialog ends the prompting.
        setAlreadyShowed(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String packageName = context.getPackageName();
                                // The link is built from the running app's package name, so it
                                // always points at the store page of whichever app contains this
                                // code.
                                String link = GOOGLE_PLAY_URL_PREFIX + packageName;
                                Uri uri = Uri.parse(link);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    // A missing store app raises ActivityNotFoundException, which
                                    // is ignored before the dialog is dismissed.
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No store app is installed; the dialog just closes.
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void setAlreadyShowed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_ALREADY_SHOWED, true);
        editor.commit();
    }

}
