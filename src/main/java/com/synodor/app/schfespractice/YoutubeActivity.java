/*
 * Plays one YouTube video in a WebView. The generated YoutubeActivity_ fills videoId from the
 * launching intent's extra and mWebView from the layout, then calls onAfterViews, which enables
 * JavaScript, loads the embed page and starts the touch-guard overlay.
 */
package com.synodor.app.schfespractice;

import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * YouTubeの動画を再生する画面
 */
@EActivity(R.layout.activity_youtube)
public class YoutubeActivity extends ActionBarActivity {

	private static final String TAG = YoutubeActivity.class.getSimpleName();

	public static final String YOUTUBE_EMBED_URL_PREFIX = "https://www.youtube.com/embed/";

	@Extra
	String videoId;

	@ViewById(R.id.web_view)
	WebView mWebView;

	@AfterViews
	void onAfterViews() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		// If videoId is null, the concatenation yields "…/embed/null" and does not throw.
		mWebView.loadUrl(YOUTUBE_EMBED_URL_PREFIX + videoId);
		// The overlay starts once the player is up, as for the niconico player.
		TouchGuardService.start(this);
	}
}
