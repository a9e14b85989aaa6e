/*
 * Shows every song entry whose name equals the name passed in as a fragment argument, one row per
 * entry labelled by its tag, and plays the tapped entry. onAfterViews titles the action bar with
 * that name, filters the shared SongListManager list and binds the result to the list view. A tap
 * routes by the video id: values starting with PREFIX_NICONICO_MOVIE go to an external app chosen
 * by package name, and all others open YoutubeActivity_ with the id. After an external app starts,
 * TouchGuardService is started so the overlay covers the screen.
 */
package com.synodor.app.schfespractice;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_song_list)
public class SongDetailFragment extends Fragment {

	private static final String TAG = SongDetailFragment.class.getSimpleName();

	public static final String PREFIX_NICONICO_MOVIE = "http://www.nicovideo.jp";
	public static final String PACKAGE_NAME_PVSTAR = "jp.co.asbit.pvstar";
	public static final String PACKAGE_NAME_PVSTAR_PRO = "jp.co.asbit.pvstarpro";

	@ViewById(R.id.list_view)
	ListView mListView;

	/**
	 * Supplied through the generated builder, as SongListFragment does with
	 * SongDetailFragment_.builder().targetSongName(...). If it stays null, the equals filter
	 * matches no entry and the list is empty.
	 */
	@FragmentArg
	String targetSongName = null;

	/**
	 * Filled by getTargetSongDetailList; the adapter built in onAfterViews holds this same list.
	 */
	private ArrayList<Song> mTargetSongDetailList;

	@ItemClick(R.id.list_view)
	void onListViewItemClick(int position) {
		// The adapter is a SongDetailListAdapter, so each item is a Song.
		Song song = (Song)mListView.getAdapter().getItem(position);
		if (song.getVideoId().startsWith(PREFIX_NICONICO_MOVIE)) {
			startPVSTAR(song.getVideoId());
		} else {
			startYoutube(song.getVideoId());
		}
	}

	@AfterViews
	void onAfterViews() {
		setActionBarTitle();
		SongDetailListAdapter adapter = new SongDetailListAdapter(
				getActivity(), getTargetSongDetailList());
		mListView.setAdapter(adapter);
	}

	/**
	 * ActionBarにタイトルをセットする
	 */
	private void setActionBarTitle() {
		// The cast fails unless the host activity is an ActionBarActivity.
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setTitle(targetSongName);
	}

	/**
	 * 対象楽曲の詳細リストを返す
	 */
	private List<Song> getTargetSongDetailList() {
		SongListManager manager = SongListManager.getInstance(getActivity());
		List<Song> songList = manager.getSongList();
		// A new list is built on each call, so list order is kept. Example: entries A/tag1,
		// B/tag2, A/tag3 with target A give [A/tag1, A/tag3].
		mTargetSongDetailList = new ArrayList<Song>();
		for (Song song: songList) {
			if (song.getSongName().equals(targetSongName)) {
				mTargetSongDetailList.add(song);
			}
		}
		return mTargetSongDetailList;
	}

	/**
	 * PVSTAR Pro（未導入の場合はPVSTAR）でニコニコ動画を開く
	 * @param url ニコニコ動画の動画のIDを含むURL
	 */
	private void startPVSTAR(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// The explicit package limits the VIEW intent to that one app. If it is not installed,
		// startActivity throws ActivityNotFoundException and the next package is tried.
		intent.setPackage(PACKAGE_NAME_PVSTAR_PRO);
		try {
			startActivity(intent);
			// This is reached only after a launch succeeded, so the overlay appears only when a
			// player actually opened.
			TouchGuardService.start(getActivity());
		} catch (ActivityNotFoundException e) {
			intent.setPackage(PACKAGE_NAME_PVSTAR);
			try {
				startActivity(intent);
				TouchGuardService.start(getActivity());
			} catch (ActivityNotFoundException e2) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_title_need_pvstar)
						.setMessage(R.string.dialog_message_need_pvstar)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								// Opens the store page for the basic package, not the pro one.
								intent.setData(Uri.parse("market://details?id=" + PACKAGE_NAME_PVSTAR));
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e3) {
									// No store app is installed; the dialog just closes.
								}
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create()
						.show();
			}
		}
	}

	/**
	 * YouTube再生画面を起動する
	 * @param videoId 動画のID
	 */
	private void startYoutube(String videoId) {
		// This path starts no overlay.
		YoutubeActivity_.intent(this).videoId(videoId).start();
	}

	private class SongDetailListAdapter extends ArrayAdapter<Song> {

		private LayoutInflater mInflater;

		public SongDetailListAdapter(Context context, List<Song> songDetailList) {
			super(context, android.R.layout.simple_list_item_1, songDetailList);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The root of simple_list_item_1 is a TextView, which the cast below relies on.
				convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
			}

			Song song = getItem(position);
			TextView textView = (TextView) convertView;
			// Rows show the tag because every row in this list has the same song name.
			textView.setText(song.getTag());

			return convertView;
		}

	}

}
