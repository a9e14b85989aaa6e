/*
 * Holds one song entry's name, video id or URL, and tag, set once in the constructor and read only
 * through getters.
 */
package com.synodor.app.schfespractice;

/**
 * 楽曲情報を保持するクラス
 */
class Song {

	private String songName;
	private String videoId;
	private String tag;

	public Song(String songName, String videoId, String tag) {
		this.songName = songName;
		this.videoId = videoId;
		this.tag = tag;
	}

	public String getSongName() {
		return songName;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getTag() {
		return tag;
	}
}
