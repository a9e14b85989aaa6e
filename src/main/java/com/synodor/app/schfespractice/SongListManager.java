/*
 * Loads the song catalog once from the song_list.json asset and shares it through a lazily created
 * singleton. The constructor reads the whole file into a string, parses it as a JSON array of
 * objects with name, video_id and tag keys, and builds a Song for each. The context is used only
 * during construction and is not kept.
 */
package com.synodor.app.schfespractice;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 楽曲リストを管理するクラス
 */
public class SongListManager {

	/**
	 * Created on the first getInstance call; later calls ignore their context argument.
	 */
	private static SongListManager sInstance = null;

	private List<Song> mSongList;

	public static SongListManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SongListManager(context);
		}
		return sInstance;
	}

	private SongListManager(Context context) {
		AssetManager assets = context.getAssets();
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			try {
				InputStream is = assets.open("song_list.json");
				br = new BufferedReader(new InputStreamReader(is));
				String str;
				while ((str = br.readLine()) != null) {
					sb.append(str + "\n");
				}
			} finally {
				if (br != null) {
					br.close();
				}
			}
		} catch (IOException e) {
			Toast.makeText(context, "曲リストの読み込みに失敗しました", Toast.LENGTH_LONG).show();
			mSongList = new ArrayList<Song>();
		}

		mSongList = new ArrayList<Song>();
		// If any element lacks one of the three keys, getString throws, and the catch below
		// empties the whole list, dropping entries already added.
		try {
			JSONArray songListJSONArray = new JSONArray(sb.toString());
			for (int index = 0; index < songListJSONArray.length(); index++) {
				JSONObject songJSONObject = songListJSONArray.getJSONObject(index);
				Song song = new Song(
						songJSONObject.getString("name"),
						songJSONObject.getString("video_id"),
						songJSONObject.getString("tag"));
				mSongList.add(song);
			}
		} catch (JSONException e) {
			Toast.makeText(context, "曲リストの読み込みに失敗しました", Toast.LENGTH_LONG).show();
			mSongList = new ArrayList<Song>();
		}
	}

	/**
	 * 楽曲リストを返す
	 * @return 曲リスト
	 */
	public List<Song> getSongList() {
		// Returns the internal list itself, not a copy, so callers should only read it.
		return mSongList != null ? mSongList : new ArrayList<Song>();
	}

}
