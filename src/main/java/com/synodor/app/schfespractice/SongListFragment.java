/*
 * Lists each distinct song name from the shared SongListManager once, and on tap swaps in a
 * SongDetailFragment for that name. onAfterViews sets the app name as the title and binds the name
 * list. The tap handler replaces the contents of R.id.fragment_container and records the swap on
 * the back stack, so Back returns here and TopActivity sees a nonzero back stack count.
 */
package com.synodor.app.schfespractice;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_song_list)
public class SongListFragment extends Fragment {

	private static final String TAG = SongListFragment.class.getSimpleName();

	@ViewById(R.id.list_view)
	ListView mListView;

	@ItemClick(R.id.list_view)
	void onListViewItemClick(int position) {
		// Items are the plain name strings built by getSongNameList.
		String songName = (String)mListView.getAdapter().getItem(position);
		SongDetailFragment songDetailFragment = SongDetailFragment_.builder()
				.targetSongName(songName).build();
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, songDetailFragment);
		// Without this entry, Back would reach TopActivity.onBackPressed with an empty stack and
		// take its exit path instead of returning to the list.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@AfterViews
	void onAfterViews() {
		setActionBarTitle();
		SongListAdapter adapter = new SongListAdapter(getActivity(), getSongNameList());
		mListView.setAdapter(adapter);
	}

	private void setActionBarTitle() {
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		activity.getSupportActionBar().setTitle(R.string.app_name);
	}

	/**
	 * 楽曲名のみのリストを生成して返す
	 * @return 楽曲名のみのリスト
	 */
	private List<String> getSongNameList() {
		SongListManager manager = SongListManager.getInstance(getActivity());
		List<Song> songList = manager.getSongList();
		ArrayList<String> songNameList = new ArrayList<String>();
		// Keeps first-seen order and drops repeats, so entries A, B, A give [A, B]. contains scans
		// the whole list, so the cost grows with the square of the entry count.
		for (Song song: songList) {
			if (!songNameList.contains(song.getSongName())) {
				songNameList.add(song.getSongName());
			}
		}
		return songNameList;
	}

	private class SongListAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater;

		public SongListAdapter(Context context, List<String> songList) {
			super(context, android.R.layout.simple_list_item_1, songList);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
			}

			TextView textView = (TextView) convertView;
			// The item is the song name itself.
			textView.setText(getItem(position));

			return convertView;
		}

	}

}
