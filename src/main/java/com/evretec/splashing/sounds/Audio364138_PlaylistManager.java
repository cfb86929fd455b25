/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can query it through readStatus and the is* helpers. LOAD
 * reads a file through Playlist.Serializer and on success stores the result in the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus string-array resources
 * named by the intent, and can then save it, while SAVE writes currentPlaylist to a file. CANCEL
 * is acted on in onStartCommand, which sets the volatile flag and cancels the active serializer or
 * expander while the worker thread is still busy.
 */
package com.evretec.splashing.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364138_PlaylistManager extends IntentService {
	
	private static final String EXTRA_PREFIX =
			"com.evretec.splashing.sounds.PlaylistManager.extra.";
	
	/**
	 * Broadcast and action names build on getPrefix(), while extra keys use the separate
	 * EXTRA_PREFIX literal, so receivers must match these exact full strings.
	 */
	static final String BROADCAST_PREFIX =
			getPrefix() + "broadcast.";
	
	public static final String EXTRA_FILES_RES_ID =	EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String ACTION_PREFIX =
			getPrefix() + "action.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String PREFERENCES_NAME =
			"com.evretec.splashing.sounds.Audio364138.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives a single intent and a single service instance; EXPAND and SAVE read
	 * it, so one of them needs a prior successful LOAD or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The fields below are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.Serializer serializer;
	
	private volatile Playlist.Expander expander;
	
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later EXPAND handled by this same
	 * instance reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio364138_PlaylistManager() {
		super("Audio364138_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which runs only when
	 * maxAgeMillis > 0; an intent without this extra gets DAY_IN_MILLIS instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364138_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		final long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
		
	}
	
	/**
	 * The status extra is read from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Defaults to UNKNOWN when the key is absent; a stored name that matches no enum constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component already sees the new value
	 * when the following broadcast arrives.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, value.name());
				preferencesEditor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on stale, missing, failed or cancelled loads, leaving the reason in status.
	 * Example: a timestamp two days old with a one-day max gives an age above the limit, so the
	 * result is STALE and null. A timestamp in the future makes the age negative, which is also
	 * treated as stale. On cancel the status is left as LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		Playlist newPlaylist = null;
		boolean cancelled = false;
		serializer = new Playlist.Serializer();
		if (serializer != null) {
			try {
				// Captured before load so that time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				serializer.load(this, filename);
				cancelled = serializer.isCancelled();
				if (!cancelled && serializer.state != Playlist.Serializer.State.FAILED) {
					long age = now - serializer.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = new Playlist(serializer, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller publishes it in
						// currentPlaylist and broadcasts it.
						AudioService.playlistLoaded(newPlaylist);
					}
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the serializer is not marked cancelled, so a save in progress is
	 * allowed to finish; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
			if (serializer != null &&
					(serializer.state == Playlist.Serializer.State.PENDING ||
							serializer.state == Playlist.Serializer.State.RUNNING))
				serializer.state = Playlist.Serializer.State.CANCELLED;
		if (expander != null && 
				(expander.state == Playlist.Expander.State.PENDING || 
						expander.state == Playlist.Expander.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When this extra is absent the limit is one day, unlike the 0 that
				// createLoadIntent supplies.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(
							filename,
							maxAgeMillis);
					// Cancellation is also seen through the helpers, including an expander left
					// over from an earlier EXPAND on this instance.
					final boolean loadCancelled = cancelled || (
							(serializer != null && serializer.isCancelled()) ||
							(expander != null && expander.isCancelled()));
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed or stale load keeps the
							// previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied into a local so the rest of this branch works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String playlistId = origPlaylist.id;
					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;
					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply all four ids.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one passes this test and then
					// gives ERROR_SAVING in savePlaylist.
					final boolean saveAfterExpanding =
							!"".equals(playlistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
					else if (origPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the original's id and name, and the metadata
							// copied below carries description, category, author and language
							// across.
							expander = new Playlist.Expander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = origPlaylist.description;
								expander.category = origPlaylist.category;
								expander.author = origPlaylist.author;
								expander.language = origPlaylist.language;
								Playlist newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								if (newPlaylist != null)
									playlist = newPlaylist;
							}
						}
					}
					// Checked after build because a CANCEL from the main thread can reach the
					// expander while addTracks is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the original playlist, not the expanded one.
						AudioService.playlistExpanded(origPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs only after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist, so the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String playlistFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, becomes ERROR_SAVING with an error broadcast;
	 * otherwise an IOException from the serializer is the only failure reported.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null ||
				playlistFilename == null ||
				"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// serializer is replaced so that a cancel or onDestroy acts on the save serializer instead
			// of an earlier load.
			serializer = new Playlist.Serializer(playlist);
			if (serializer != null) {
				try {
					serializer.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD or EXPAND
	 * that is already running; the intent is still queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null)
					serializer.state = Playlist.Serializer.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the stored preference are always updated together, so broadcasts and
	 * readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	/**
	 * Lets other components seed the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return "com.evretec.splashing.sounds.Audio364138.PlaylistManager.";
	}
}
