/*
 * Holds one playlist in memory along with its two builders. PlaylistLoader reads and writes the
 * private file format, and its state lets another thread cancel a load between tracks.
 * PlaylistExpander builds a playlist from parallel string arrays and can be cancelled the same
 * way. PlaylistManager runs both on its worker thread: it copies a loaded result into a new
 * Playlist, and sets the settings on the expander before it builds.
 */
package com.velsaza.iqmusic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the playback settings that AudioService keeps, and its tracks
 */
public class Playlist {

	/**
	 * Immutable, so playlists copied from a loader or an expander can share Track objects.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String name;
	public int playMode;
	public int repeatMode;
	public int trackIndex;
	public float volume;
	/**
	 * The reference is final but the list is not; the copying constructor and build each add the
	 * source's tracks to a new list.
	 */
	public final List<Track> tracks = new ArrayList<Track>();

	/**
	 * Private, so outside this class a playlist comes only from a loader or an expander.
	 */
	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The playlist that a loader has read
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// The loader must have finished a load or been given a playlist; otherwise its playlist is
		// null and this throws NullPointerException.
		this(loader.playlist.id, loader.playlist.name);
		playMode = loader.playlist.playMode;
		repeatMode = loader.playlist.repeatMode;
		trackIndex = loader.playlist.trackIndex;
		volume = loader.playlist.volume;
		tracks.addAll(loader.playlist.tracks);
	}

	/**
	 * Reads a playlist from, or writes one to, an application's private file: the time of saving,
	 * id, name, play mode, repeat mode, track index, volume, the track count, then each track's
	 * file, title, description and track type.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved */
		public long timestamp;

		/**
		 * Null until a load completes without being cancelled, or else the playlist passed in for
		 * saving.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException {
			// Only PENDING moves to RUNNING. A loader cancelled before the call stays CANCELLED,
			// but the file is still opened and its header read.
			if(state == LoaderState.PENDING) state = LoaderState.RUNNING;
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				try {
					// Set before any cancellation check, so even a cancelled load leaves the saved
					// time here.
					timestamp = in.readLong();
					// Java evaluates arguments left to right, so the first string is the id and
					// the second the name, as save wrote them.
					Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
					loaded.playMode = in.readInt();
					loaded.repeatMode = in.readInt();
					loaded.trackIndex = in.readInt();
					loaded.volume = in.readFloat();
					// Cancellation is checked before each track, so a cancel stops the read at the
					// next track.
					for(int count = in.readInt(); count > 0 && !isCancelled(); count--)
						loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
					// On cancel, the partial playlist is dropped, the state stays CANCELLED and no
					// exception is thrown.
					if(!isCancelled()) {
						playlist = loaded;
						state = LoaderState.DONE;
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// FileNotFoundException is rethrown with its own type, so PlaylistManager can
				// report NOT_FOUND.
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Needs a playlist, given to the constructor or loaded before, and does not change the
		 * state. A null string in any field makes writeUTF throw NullPointerException.
		 */
		public void save(Context context, String filename) throws IOException {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				// The save time becomes the header that loadPlaylist measures the playlist's age
				// against.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.name);
				out.writeInt(playlist.playMode);
				out.writeInt(playlist.repeatMode);
				out.writeInt(playlist.trackIndex);
				out.writeFloat(playlist.volume);
				out.writeInt(playlist.tracks.size());
				for(Track track : playlist.tracks) {
					out.writeUTF(track.file);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.trackType);
				}
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Builds a playlist from parallel arrays: one track per file, the other arrays by the same index
	 */
	public static class PlaylistExpander {
		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		public volatile ExpanderState state = ExpanderState.PENDING;
		public int playMode;
		public int repeatMode;
		public int trackIndex;
		public float volume;

		private final String id;
		private final String name;
		private final List<Track> tracks = new ArrayList<Track>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Missing entries become "": with three files and two titles, the third track's title is
		 * "".
		 */
		private static String itemAt(String[] items, int index) {
			return index < items.length ? items[index] : "";
		}

		/**
		 * Tracks are appended, so a second call adds them again. A cancel stops the loop at the
		 * next file and leaves the state CANCELLED.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if(state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
			for(int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
			if(!isCancelled()) state = ExpanderState.DONE;
			return this;
		}

		/**
		 * Builds from whatever tracks have been added, even after a cancel. Each call returns a
		 * new playlist with its own list.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist(id, name);
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			playlist.trackIndex = trackIndex;
			playlist.volume = volume;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		/**
		 * Called from another thread by PlaylistManager; because state is volatile, expand sees it
		 * before the next track.
		 */
		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
