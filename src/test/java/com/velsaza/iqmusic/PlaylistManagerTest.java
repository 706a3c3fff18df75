/*
 * Tests PlaylistManager under Robolectric by building the service with a request intent, starting
 * it, and waiting on LocalBroadcasts for the answer action. Each test then checks the status
 * extra, the stored status, the files in app storage, and the static fields of PlaylistManager and
 * AudioService. setUp gives every test a new broadcast manager and the same two-track current
 * playlist, so saving and expanding always start from known data.
 */
package com.velsaza.iqmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Shared prefix of every answer action; each test appends the suffix it waits for.
	 */
	static final String BROADCAST = "com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.broadcast.";

	Application app;
	LocalBroadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Must come before the new receiver, so answers from an earlier test's services cannot
		// land in this list.
		LocalBroadcasts.reset();
		broadcasts = new LocalBroadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
				BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
		// The current playlist is static and outlives a test, so it is set again each time.
		PlaylistManager.setCurrentPlaylist(playlist());
	}

	/**
	 * Fixture with id "mix-1", playMode 2, repeatMode 1, trackIndex 1 and volume 0.5, which later
	 * asserts compare against.
	 */
	static Playlist playlist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix-1", "Evening mix");
		expander.playMode = 2;
		expander.repeatMode = 1;
		expander.trackIndex = 1;
		expander.volume = 0.5f;
		// The arrays run in parallel: index 0 gives a.mp3, A, first, song and index 1 gives b.mp3,
		// B, second, song.
		return expander.expand(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"song", "song"}).build();
	}

	Intent request(String action, String filename) {
		// An explicit intent for PlaylistManager; the filename, even null or "", goes into
		// EXTRA_FILENAME as it stands.
		return new Intent(action, null, app, PlaylistManager.class)
				.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
	}

	/** Runs one request in a new service and gives the answer that it broadcasts. */
	Intent run(Intent request, String answer) throws Exception {
		// Drops earlier answers, so await cannot return one from a previous request that had the
		// same action.
		broadcasts.received.clear();
		// A new service instance for every request, started with startId 1.
		Robolectric.buildService(PlaylistManager.class, request).create().startCommand(0, 1);
		return broadcasts.await(BROADCAST + answer);
	}

	static String status(Intent answer) {
		return answer.getStringExtra(PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void saveWritesCurrentPlaylist() throws Exception {
		run(request(PlaylistManager.ACTION_SAVE, "saved.playlist"), "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath("saved.playlist").exists());

		// An empty filename makes the save answer ERROR with status ERROR_SAVING instead of
		// PLAYLIST_SAVED.
		assertEquals("ERROR_SAVING", status(run(request(PlaylistManager.ACTION_SAVE, ""), "ERROR")));
	}

	@Test
	public void loadBringsSavedPlaylist() throws Exception {
		run(request(PlaylistManager.ACTION_SAVE, "evening.playlist"), "PLAYLIST_SAVED");
		// Clears the playlist and the track index, so the asserts below pass only if the load
		// restores them from the file.
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.trackIndex = 0;

		Intent loaded = run(PlaylistManager.createLoadIntent(app, "evening.playlist"), "PLAYLIST_LOADED");
		assertEquals("mix-1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		// After a load the status reads FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals("Evening mix", playlist.name);
		assertEquals("second", playlist.tracks.get(1).description);
		// The load copies trackIndex 1, playMode 2 and volume 0.5 into AudioService's static
		// fields.
		assertEquals(1, AudioService.trackIndex);
		assertEquals(2, AudioService.playMode);
		assertEquals(0.5f, AudioService.volume, 0f);
	}

	@Test
	public void loadFailuresAreReported() throws Exception {
		assertEquals("NOT_FOUND", status(run(PlaylistManager.createLoadIntent(app, "absent.playlist"), "PLAYLIST_NOT_LOADED")));

		run(request(PlaylistManager.ACTION_SAVE, "old.playlist"), "PLAYLIST_SAVED");
		// Waits 20 ms so that the save is older than the 10 ms maximum age given next, which makes
		// the load answer STALE.
		Thread.sleep(20);
		Intent stale = PlaylistManager.createLoadIntent(app, "old.playlist")
				.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L);
		assertEquals("STALE", status(run(stale, "PLAYLIST_NOT_LOADED")));

		// Bytes that form no playlist give PLAYLIST_NOT_LOADED with ERROR_LOADING, while an empty
		// name gives ERROR with the same status.
		try (FileOutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
			out.write("junk".getBytes());
		}
		assertEquals("ERROR_LOADING", status(run(PlaylistManager.createLoadIntent(app, "broken.playlist"), "PLAYLIST_NOT_LOADED")));

		assertEquals("ERROR_LOADING", status(run(PlaylistManager.createLoadIntent(app, ""), "ERROR")));
	}

	@Test
	public void expandRebuildsCurrentPlaylistAndSaves() throws Exception {
		// Framework arrays stand for the app's own: four files, four titles and descriptions, three track types.
		Intent expand = request(PlaylistManager.ACTION_EXPAND, "expanded.playlist")
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		// The expansion replaces the tracks from the four arrays but keeps the name, modes, index
		// and volume checked below.
		Intent expanded = run(expand, "PLAYLIST_EXPANDED");
		assertEquals("mix-1", expanded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		// Saving after expanding sends a second answer; the list was not cleared, so await finds
		// PLAYLIST_SAVED whether it came first or second.
		broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
		assertTrue(app.getFileStreamPath("expanded.playlist").exists());

		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		assertEquals(files.length, playlist.tracks.size());
		assertEquals(files[3], playlist.tracks.get(3).file);
		// There are three track types for four files, so the fourth track gets the empty string.
		assertEquals("", playlist.tracks.get(3).trackType);
		assertEquals("Evening mix", playlist.name);
		assertEquals(2, playlist.playMode);
		assertEquals(1, playlist.repeatMode);
		assertEquals(1, playlist.trackIndex);
		assertEquals(0.5f, playlist.volume, 0f);

		// With no current playlist, the same expand request fails with ERROR_EXPANDING.
		PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_EXPANDING", status(run(expand, "ERROR")));
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		Intent cancel = new Intent(PlaylistManager.ACTION_CANCEL);
		ServiceController<PlaylistManager> loading = Robolectric.buildService(PlaylistManager.class).create();
		// The cancel is delivered first with startId 1 and the load second with startId 2, yet the
		// load still ends as CANCELLED_LOADING.
		loading.withIntent(cancel).startCommand(0, 1);
		loading.withIntent(PlaylistManager.createLoadIntent(app, "any.playlist")).startCommand(0, 2);
		assertEquals("CANCELLED_LOADING", status(broadcasts.await(BROADCAST + "ERROR")));

		broadcasts.received.clear();
		// A new service instance, so the cancel above does not carry over to this expansion.
		ServiceController<PlaylistManager> expanding = Robolectric.buildService(PlaylistManager.class).create();
		expanding.withIntent(cancel).startCommand(0, 1);
		expanding.withIntent(request(PlaylistManager.ACTION_EXPAND, null)).startCommand(0, 2);
		assertEquals("CANCELLED_EXPANDING", status(broadcasts.await(BROADCAST + "ERROR")));
		// a save queued behind the expansion ends after all its answers: one error, no second
		expanding.withIntent(request(PlaylistManager.ACTION_SAVE, "after.playlist")).startCommand(0, 3);
		broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
		// Counts the ERROR answers since the last clear: exactly one, from the expansion.
		assertEquals(1, broadcasts.received.stream().filter(answer -> (BROADCAST + "ERROR").equals(answer.getAction())).count());
	}

	@Test
	public void statusQueriesReadSharedPreferences() {
		// With no status stored yet, readStatus gives UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
		// Each row holds a status and then the expected isExpanding, isLoadingOrExpanding and
		// isSavingOrExpanding; for example, LOADING gives false, true, false.
		String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
				{"SAVING", "false", "false", "true"}, {"FRESH", "false", "false", "false"}};
		for (String[] c : cases) {
			// Writes STATUS straight into the preferences the queries read, with commit, so the
			// value is in place before they run.
			app.getSharedPreferences("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", c[0]).commit();
			// The status c[0] is the assert message, so a failure names the row.
			assertEquals(c[0], Boolean.parseBoolean(c[1]), PlaylistManager.isExpanding(app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(c[0], Boolean.parseBoolean(c[3]), PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
