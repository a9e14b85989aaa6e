/*
 * Draws a translucent system-alert overlay window over the screen and, when the sound setting is
 * on, plays a sound effect for taps on it. showLayer reads sizes, loads the sound and starts a 10
 * ms polling loop on a Handler, then adds the inflated layer. The touch listener only sets flags,
 * and the loop turns them into at most one rate-limited playSE per tick. Expand and collapse
 * buttons switch the window between full screen and a strip one button high. The close button asks
 * TouchGuardService to stop, which calls dismissLayer to remove the window, free the sounds and
 * end the loop.
 */
package com.synodor.app.schfespractice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.synodor.app.schfespractice.setting.PrefUtils;

public class TouchGuard {

	private static final String TAG = TouchGuard.class.getSimpleName();

	// 処理ループ時間
	public static final int LOOPER_MILLIS = 10;
	private static final int FORMAT = PixelFormat.TRANSLUCENT;
	private static final int LAYER_TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	private static final int FLAGS = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
			| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
	/**
	 * A pointer held longer than this many ms plays the sound again on release. For example, down
	 * at 1000 and up at 1200 plays twice, while up at 1100 plays once.
	 */
	private static final long TAP_JUDGMENT_TIME = 150;
	/**
	 * Sets both the SoundPool stream limit and the number of loaded copies that playSE cycles
	 * through.
	 */
	public static final int MAX_STREAMS_COUNT = 2;

	// 状態定数
	private static final int STATE_COLLAPSED = 1;
	private static final int STATE_EXPANDED = 2;

	/**
	 * In long arithmetic 1000/15 is 66, so plays are at least 66 ms apart, about 15 per second at
	 * most.
	 */
	public static final long PLAY_SE_INTERVAL = 1000L / 15L;

	private Context mContext;
	private Resources mResource;
	private WindowManager mWindowManager;

	// レイヤーのレイアウト
	private LinearLayout mLayerView;
	private WindowManager.LayoutParams mExpandLayoutParams;
	private WindowManager.LayoutParams mCollapsedLayoutParams;

	// 状態を表す
	private int mState;

	// 寸法保持変数
	private int mStatusBarHeight;
	private int mWidthPixels;
	private int mHeightPixels;

	// SE再生用変数
	private Handler mHandler;
	private SoundPool mSoundPool;
	private SparseIntArray mSoundIdArray;
	private int mSoundIndex;
	private int mSeVolume;
	/**
	 * Set by the touch listener and cleared by the polling loop after it calls playSE.
	 */
	private boolean mPlaySE = false;
	/**
	 * Both flags are true while the first or second pointer is down; when both are false, the loop
	 * resets mLastPlaySEMillis.
	 */
	private boolean mFirstTapped = false;
	private boolean mSecondTapped = false;
	private long mFirstPointerLastDownMillis;
	private long mSecondPointerLastDownMillis;
	/**
	 * -1 lets the next play run at once, since any current time exceeds -1 + 66.
	 */
	private long mLastPlaySEMillis = -1L;

	// ボタン
	private ImageButton mCloseButton;
	private ImageButton mExpandButton;
	private ImageButton mCollapseButton;

	public TouchGuard(Context context) {
		mContext = context;
		mResource = context.getResources();
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * パラメータを初期化する
	 */
	private void initParameters() {
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);

		mStatusBarHeight = (int)mResource.getDimension(R.dimen.status_bar_hegiht);
		mWidthPixels = metrics.widthPixels;
		mHeightPixels = metrics.heightPixels;

		boolean seAvailable = PrefUtils.isSeAvailable(mContext);
		int seResourceId = PrefUtils.getSeResourceId(mContext);

		if (seAvailable) {
			// Created only when sound is enabled. playSE checks for null, so taps are silent
			// otherwise.
			mSoundPool = new SoundPool(MAX_STREAMS_COUNT, AudioManager.STREAM_MUSIC, 0);
			mSoundIdArray = new SparseIntArray();
			for (int i = 0; i < MAX_STREAMS_COUNT; i++) {
				// Key i maps to the sample id of the i-th loaded copy of the same resource.
				mSoundIdArray.put(i, mSoundPool.load(mContext, seResourceId, 0));
			}
			// Treated as a percentage: playSE divides it by 100, so 80 becomes 0.8 for both
			// channels.
			mSeVolume = PrefUtils.getSeVolume(mContext);
		}

		// Bound to the looper of the thread that calls showLayer.
		mHandler = new Handler();
		// Polling loop on the creating thread. Touches only set flags, and at most one sound plays
		// per 10 ms tick. The loop reposts itself until dismissLayer removes it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPlaySE) {
					playSE();
					mPlaySE = false;
				}
				if (!mFirstTapped && !mSecondTapped) {
					// With no pointer down, the next first tap plays without waiting out
					// PLAY_SE_INTERVAL.
					mLastPlaySEMillis = -1L;
				}
				// dismissLayer nulls this field, so a run already in progress does not repost.
				if (mHandler != null) {
					mHandler.postDelayed(this, LOOPER_MILLIS);
				}
			}
		});

		// Must come after the size reads above, since both parameter sets use the stored width and
		// height.
		setCollapsedLayoutParams();
		setExpandedLayoutParams();
	}

	/**
	 * レイヤーを表示する
	 */
	public void showLayer() {
		// 状態を設定
		mState = STATE_COLLAPSED;

		// Screen size and sound settings are read again on every show, so a dismiss followed by a
		// show picks up a new orientation or changed preferences.
		initParameters();

		LayoutInflater inflater = LayoutInflater.from(mContext);

		// レイヤーのレイアウトを定義
		mLayerView = (LinearLayout)inflater.inflate(R.layout.touch_guard, null);
		// The listener is on the layer root, not on the buttons.
		mLayerView.setOnTouchListener(new PlaySETouchListener());

		mCloseButton = (ImageButton)mLayerView.findViewById(R.id.close_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, TouchGuardService.class);
				intent.putExtra(TouchGuardService.EXTRA_NAME_SERVICE_ACTION, TouchGuardService.SERVICE_ACTION_STOP);
				// The service's stop path calls dismissLayer, leaves the foreground and stops the
				// service.
				mContext.startService(intent);
			}
		});
		mExpandButton = (ImageButton)mLayerView.findViewById(R.id.expand_button);
		mExpandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reuses the parameter objects built in initParameters.
				mWindowManager.updateViewLayout(mLayerView, mExpandLayoutParams);
				mExpandButton.setVisibility(View.GONE);
				mCollapseButton.setVisibility(View.VISIBLE);
			}
		});
		mCollapseButton = (ImageButton)mLayerView.findViewById(R.id.collapse_button);
		mCollapseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mWindowManager.updateViewLayout(mLayerView, mCollapsedLayoutParams);
				mCollapseButton.setVisibility(View.GONE);
				mExpandButton.setVisibility(View.VISIBLE);
			}
		});
		// Added with the full-screen parameters, so the layer starts expanded and only the
		// collapse button is visible.
		mWindowManager.addView(mLayerView, mExpandLayoutParams);
		mExpandButton.setVisibility(View.GONE);
	}

	private void playSE() {
		// Example: after a play at 5000 ms, the next may run at 5066 or later. A flag set sooner
		// is cleared by the loop without a sound.
		if (mSoundPool != null && System.currentTimeMillis() >= mLastPlaySEMillis + PLAY_SE_INTERVAL) {
			mSoundPool.play(mSoundIdArray.get(mSoundIndex), mSeVolume / 100f, mSeVolume / 100f, 0, 0, 1);
			// Cycles 0, 1, 0, ... over the loaded copies.
			mSoundIndex++;
			if (mSoundIndex == MAX_STREAMS_COUNT) {
				mSoundIndex = 0;
			}
			mLastPlaySEMillis = System.currentTimeMillis();
		}
	}

	/**
	 * レイヤーを閉じる
	 */
	public void dismissLayer() {
		if (mLayerView != null) {
			// Fields are not cleared here; showLayer rebuilds the view, the pool and the handler
			// on the next show.
			mWindowManager.removeView(mLayerView);
		}
		if (mSoundPool != null) {
			mSoundPool.release();
		}
		if (mHandler != null) {
			// Removing the pending callback ends the polling loop, so a later showLayer runs only
			// its own.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void setCollapsedLayoutParams() {
		int buttonSize = mResource.getDimensionPixelSize(R.dimen.button_size);
		// A full-width strip one button tall, shifted by half the screen minus half a button. For
		// example, height 1920 and button size 96 give y = -960 + 48 = -912.
		mCollapsedLayoutParams = new WindowManager.LayoutParams(
				mWidthPixels, buttonSize,
				0, -(mHeightPixels / 2) + (buttonSize / 2),
				LAYER_TYPE, FLAGS, FORMAT);
	}

	private void setExpandedLayoutParams() {
		// Covers the full measured screen with zero offset.
		mExpandLayoutParams = new WindowManager.LayoutParams(
				mWidthPixels, mHeightPixels,
				0, 0,
				LAYER_TYPE, FLAGS, FORMAT);
	}

	private class PlaySETouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// The masked action drops the pointer index bits carried by ACTION_POINTER_DOWN and
			// ACTION_POINTER_UP.
			int action = MotionEventCompat.getActionMasked(motionEvent);
			int pointerCount = MotionEventCompat.getPointerCount(motionEvent);
			// The same action is checked once per pointer. With two or more pointers down, i != 0
			// holds for at least one pass, so the second-pointer branches run.
			for (int i = 0; i < pointerCount; i++) {
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						mFirstPointerLastDownMillis = System.currentTimeMillis();
						mPlaySE = true;
						mFirstTapped = true;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						if (i != 0) {
							mSecondPointerLastDownMillis = System.currentTimeMillis();
							mPlaySE = true;
							mSecondTapped = true;
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
						if (i != 0
								&& mSecondPointerLastDownMillis + TAP_JUDGMENT_TIME < System.currentTimeMillis()) {
							mPlaySE = true;
						}
						mSecondTapped = false;
						break;
					case MotionEvent.ACTION_UP:
						if (mFirstPointerLastDownMillis + TAP_JUDGMENT_TIME < System.currentTimeMillis()) {
							mPlaySE = true;
						}
						mFirstTapped = false;
						break;
				}
			}
			// Returning false leaves the event unconsumed by this listener.
			return false;
		}
	}
}
