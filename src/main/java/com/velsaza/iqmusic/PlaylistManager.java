/*
 * Carries out LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * around one static current playlist. Each step records a PlaylistStatus both in the status field
 * and in shared preferences, so the static readStatus queries work from any ContextWrapper, and
 * every request ends in a local broadcast. A load reads the file with a PlaylistLoader and checks
 * its age. An expansion builds a new playlist from the current one's id, name and settings plus
 * four string-array resources, and can then save it. CANCEL is caught in onStartCommand on the
 * main thread, which marks the volatile loader, expander and flag that the worker checks.
 */
package com.velsaza.iqmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load/expand/save 
 * requests in a background service.
 */
public class PlaylistManager extends IntentService {
	
	/** Action for delivering playlist cancellation request  */
	protected static final String ACTION_CANCEL = "com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.action.CANCEL";
	/** Action for delivering playlist load request */
	protected static final String ACTION_LOAD = "com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.action.LOAD";
	/** Action for delivering playlist expansion request */
	protected static final String ACTION_EXPAND = "com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.action.EXPAND";
	/** Action for delivering playlist save request */
	protected static final String ACTION_SAVE = "com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.action.SAVE";

	/** Parameter for accessing playlist's filename deliverd with requests */
	protected static final String EXTRA_FILENAME = "com.velsaza.iqmusic.PlaylistManager.extra.FILENAME"; 
	/** Parameter for accessing files resource ID provided with expansion request */
	protected static final String EXTRA_FILES_RES_ID = "com.velsaza.iqmusic.PlaylistManager.extra.FILES_RES_ID";
	/** Parameter for accessing titles resource ID provided with expasion request */
	protected static final String EXTRA_TITLES_RES_ID = "com.velsaza.iqmusic.PlaylistManager.extra.TITLES_RES_ID";
	/** Parameter for accessing files descriptions resource ID provided with expasion request */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velsaza.iqmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Parameter for accessing tracks types resource ID provided with expansion request */
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.velsaza.iqmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Parameter for accessing the maximum playlist age in milliseconds provided with load request */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.velsaza.iqmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Parameter for accessing boolean flag deliverd with expansion request signaling to save its parent playlist afterwards */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velsaza.iqmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Parameter for accessing playlist status deliverd with broadcasts */
	protected static final String EXTRA_STATUS = "com.velsaza.iqmusic.PlaylistManager.extra.STATUS";
	/** Parameter for accessing playlist's id delivered with broadcast responses */
	protected static final String EXTRA_PLAYLIST_ID = "com.velsaza.iqmusic.PlaylistManager.extra.PLAYLIST_ID";

	
	/** The playlist loaded/expanded by this class */
	private static Playlist currentPlaylist; 

	/**
	 * These fields are volatile because onStartCommand sets them on the main thread while
	 * onHandleIntent reads them on the worker thread during a load or expansion.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save and kept afterwards, so onStartCommand and onDestroy act on
	 * the most recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Replaced by every expansion and kept afterwards, so onDestroy checks its last state.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set, it is seen by every later request that this instance handles.
	 */
	private volatile boolean cancelled;
	
	/** Facilitates broadcasting of messages */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is given to the worker thread.
	 */
	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Starting point for an activity/fragment to initiate playlist loading
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class makes the intent go to this service only.
		Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check on playlist loading
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}
	
	@Override
	public void onCreate() {
		// onCreate runs before any request is handled, so broadcastManager is set for every
		// broadcast below.
		super.onCreate();
		
		// obtain the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads a playlist into the application
	 */
	private Playlist loadPlaylist(String actualFilename, long maxAgeMillisecs){
		// Stored in the field before loading, so a CANCEL that arrives during the read reaches
		// this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Age is measured from the moment loading started, not when it finished.
				long now = System.currentTimeMillis();
				// Throws on an I/O failure, but a cancelled load returns normally with the loader
				// in the CANCELLED state.
				playlistLoader.load(this, actualFilename);
				
				// A cancelled load falls through to return null without a status change.
				// onHandleIntent then sees the cancellation and records CANCELLED_LOADING.
				if(!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
					long ageMillisecs = now - playlistLoader.timestamp;
					// A maximum age of 0 or less turns the staleness check off. A negative age,
					// meaning a timestamp later than now, counts as stale. For example, with the
					// one-day limit of 86400000 ms, a playlist saved 90000000 ms ago is stale.
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {											
						// The loaded playlist is copied into a new object, which onHandleIntent
						// makes the current one.
						Playlist playlist = new Playlist(playlistLoader, this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Allow AudioService to remember these new preferences right away
						AudioService.rememberPreferences(playlist);

						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends. The caller then broadcasts
				// PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				// A read error, including a truncated file, leads to PLAYLIST_NOT_LOADED with
				// STATUS ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached for a stale, missing, unreadable or cancelled playlist.
		return null;
	}
	
	/**
	 * Reads this service's current status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN when nothing has been stored yet. The stored value is whatever setStatus last
		// wrote, so a run that ended without a final status leaves an in-progress value such as
		// LOADING behind.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	/**
	 * To be used by activities as a way to distinguish shared preferences of this service
	 */
	public static String getPrefix() {return "com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.";}

	/**
	 * Allows other players to initialize the static current playlist of this class
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// The static field outlives each service instance, so the playlist survives the service
		// stopping.
		PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves a playlist
	 */
	private void savePlaylist(Playlist playlist, String actualFilename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if(playlist != null && actualFilename != null && !"".equals(actualFilename)) {
			// Repeats the SAVING already stored by ACTION_SAVE. It also marks a save after
			// expansion as SAVING, which onDestroy checks.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel in onStartCommand marks this loader, but save
			// does not look at the state and keeps going.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, actualFilename);
				// SAVED is stored before the broadcast, so a receiver that calls readStatus
				// already sees it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(actualFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or when the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// A null filename is left out of the broadcast.
		broadcastError(actualFilename, null);
	}

	/**
	 * Keeps the new status in memory and in shared preferences
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// Must run before broadcastError, which reads this field for its STATUS extra.
		status = playlistStatus;
		
		// The status is persisted so the static queries below can read it without a service
		// instance.
		putStatusPreference("STATUS", playlistStatus);
	}
	
	/**
	 * Broadcasts that the playlist has been saved
	 */
	private void broadcastPlaylistSaved(String actualFilename) {
		Intent finishedIntent = new Intent();
		// PLAYLIST_SAVED carries only the filename; receivers get the status through readStatus.
		finishedIntent.setAction("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.broadcast.PLAYLIST_SAVED");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra(EXTRA_FILENAME, actualFilename);

		broadcastManager.sendBroadcast(finishedIntent);
	}

	/**
	 * Maintains the new playlist status as shared preferences
	 */
	private void putStatusPreference(String key, PlaylistStatus playlistStatus) {
		// The file name must match the one in readStatus, or status queries see UNKNOWN.
		SharedPreferences prefs = getSharedPreferences("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				// The enum name is stored so readStatus can turn it back with valueOf.
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread before setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error along with the current status
	 */
	private void broadcastError(String actualFilename, String playlistId){
		Intent finishedIntent = new Intent();
		finishedIntent.setAction("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.broadcast.ERROR");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so the caller must set the status first; every caller here does.
		finishedIntent.putExtra(EXTRA_STATUS, status.name());
		if(actualFilename != null)
			finishedIntent.putExtra(EXTRA_FILENAME, actualFilename);
		if(playlistId != null)
			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(finishedIntent);		
	}

	/**
	 * Provides access to the currently managed playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a load or expansion succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Determines whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it is true only while EXPANDING is the last stored value.
		// After an expansion that saves, the stored value ends as SAVED or ERROR_SAVING.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Determines whether the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Reads the same stored value, so a stale, missing or failed load counts as not loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	

	/**
	 * Determines whether the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true even for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);

				final String actualFilename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(actualFilename != null && !"".equals(actualFilename)) {
					// Returns null with the status already set to STALE, NOT_FOUND or
					// ERROR_LOADING, or left unchanged after a cancel.
					Playlist playlist = loadPlaylist(actualFilename, maxAgeMillisecs);
					
					// The result is broadcast only if neither the flag nor the loader nor the
					// expander reports cancellation.
					if(!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
						if(playlist != null){
							if(playlist != null) {
								Intent finishedIntent = new Intent();
								finishedIntent.setAction("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.broadcast.PLAYLIST_LOADED");
								finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist changes only on a fresh, uncancelled load;
								// a failed load keeps the old one.
								setCurrentPlaylist(playlist);
								finishedIntent.putExtra(EXTRA_FILENAME, actualFilename);
								finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// PLAYLIST_LOADED carries the filename and the playlist id but no
								// status.
								broadcastManager.sendBroadcast(finishedIntent);
							}
							return;
						}
						// Here the playlist is null, and the STATUS extra tells why: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent finishedIntent = new Intent();
						finishedIntent.setAction("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						finishedIntent.putExtra(EXTRA_STATUS, status.name());
						finishedIntent.putExtra(EXTRA_FILENAME, actualFilename);
						broadcastManager.sendBroadcast(finishedIntent);
						return;
					}
					// Reached only when cancelled; the error broadcast below then carries
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
				} else 
					setStatus(PlaylistStatus.ERROR_LOADING);
				// This runs for both a cancelled load and a null or empty filename, and the status
				// extra tells them apart.
				broadcastError(actualFilename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a current playlist from a load, an earlier expansion or
				// setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;

					// Each id is 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String actualFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(actualFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started skips the work entirely.
					if(cancelled) {
						// Nothing is expanded, and the error broadcast carries CANCELLED_EXPANDING
						// with the current playlist's id.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander takes the current playlist's id and name but none of
							// its tracks, so the built playlist holds only the tracks from the
							// resources. It is stored in the field so that a CANCEL reaches it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistExpander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);

								// Playback settings are carried over so the expanded playlist
								// keeps its mode, position and volume.
								playlistExpander.playMode = playlist.playMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.trackIndex = playlist.trackIndex;
								playlistExpander.volume = playlist.volume;
								// A cancel during expand leaves a partial playlist here, which the
								// check below discards.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else 
								playlist = null;
						} else
							playlist = null;
					} else
						playlist = null;
					
					// Expander cancellation takes precedence even when a playlist was built.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Carries the id of the playlist that was current before the expansion.
						broadcastError(null, playlistId);						
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Allow AudioService to issue new audio preferences right away
						AudioService.issuePreferences(playlist);

						if(playlist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction("com.velsaza.iqmusic.Audioplayer_1598726718_02247306fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the current one before the broadcast, so a
							// receiver that calls getCurrentPlaylist gets it.
							setCurrentPlaylist(playlist);
							finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
						// Saving runs after the expansion broadcast, so the status ends as SAVED
						// or ERROR_SAVING rather than EXPANDED.
						if(saveAfterExpanding) savePlaylist(playlist, actualFilename);
						return;
					} else if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist, so there is no id to send.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is persisted before savePlaylist validates anything, so readStatus
				// reports SAVING from the start.
				setStatus(PlaylistStatus.SAVING);
				final String actualFilename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
				// Saves the static current playlist; with none, savePlaylist broadcasts
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, actualFilename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancellation is handled right away instead of being queued behind the work in progress
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can interrupt work
			// already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				// flag cancellation
				cancelled = true;
				// A load in progress stops before its next track, and loadPlaylist then returns
				// null.
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// An expansion in progress stops before its next file, and the worker then reports
				// CANCELLED_EXPANDING.
				if(playlistExpander != null)
					playlistExpander.cancel();
				// The cancelled flag is never reset within this instance.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled. Only a load that is pending or running is.
		if(status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
						|| playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// A finished expander is left alone; only a pending or running one is cancelled.
		if(playlistExpander != null
				&& (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
						|| playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
			playlistExpander.cancel();
		
		super.onDestroy();

	}
}
