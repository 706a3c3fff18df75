/*
 * Holds, in static fields, the last playback settings taken from a playlist. PlaylistManager
 * writes them on its worker thread after a fresh load or an expansion, and other threads read
 * them.
 */
package com.velsaza.iqmusic;

/**
 * Keeps the playback preferences that a player reads: play mode, repeat mode, track index and
 * volume. Nothing here plays audio.
 */
public final class AudioService {

	/**
	 * Each field is volatile on its own, so a reader can see some values from a new playlist and
	 * some from the old one.
	 */
	public static volatile int playMode;
	public static volatile int repeatMode;
	public static volatile int trackIndex;
	public static volatile float volume;

	/**
	 * Keeps the preferences of a loaded playlist
	 */
	static void rememberPreferences(Playlist playlist) {
		// A null playlist leaves the previous values.
		if(playlist == null) return;
		playMode = playlist.playMode;
		repeatMode = playlist.repeatMode;
		trackIndex = playlist.trackIndex;
		volume = playlist.volume;
	}

	/**
	 * Puts the preferences of a playlist in force at once
	 */
	static void issuePreferences(Playlist playlist) {
		// Stores the values through rememberPreferences, so a null playlist is ignored here too.
		rememberPreferences(playlist);
	}
}
