package com.mivorio.dev572857.app607068;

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
 * This service manages playlists. It loads and saves playlists and expands template
 * playlists (expanding fills in tracks using string array resources).
 * <p>
 * You can start this service with a LOAD intent to load a playlist. If the playlist is
 * successfully loaded the PLAYLIST_LOADED action is broadcast, otherwise PLAYLIST_NOT_LOADED.
 * You can also start this service with a SAVE intent to save the current playlist, or with an
 * EXPAND intent to expand the current playlist. Attempts to load/save/expand playlists that
 * fail (or are cancelled) generate an ERROR action.  You can check the status of the
 * playlist manager after an error is broadcast or any other time by using the
 * readStatus method.
 * </p>
 */
public class Audio143962_PlaylistManager extends IntentService {

	/**
	 * Action names are matched with equals() in onHandleIntent and onStartCommand, so an intent
	 * built with any other string is ignored silently.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.action.CANCEL";

	/**
	 * Results go out only through LocalBroadcastManager, so receivers must register locally with a
	 * matching action and the default category.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader that is used to load and save playlists
	private volatile Playlist.PlaylistLoader loader;

	// Expander that is used to expand playlists
	private volatile Playlist.PlaylistBuilder expander;

	// Flag to indicate if a task was cancelled
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	public Audio143962_PlaylistManager() {
		super("Audio143962_PlaylistManager");
	}

	/**
	 * The max age is set to zero, which turns off the staleness check; without this extra,
	 * onHandleIntent falls back to a default of one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio143962_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist.
	 *
	 * @param filename Name of file to load.
	 * @param maxAgeMillis maximum age (since last modification) for the playlist in
	 * milliseconds. Zero or less means the age is not checked.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// The loader is stored in a field so that onStartCommand and onDestroy can mark it
		// cancelled from another thread while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startLoading = System.currentTimeMillis();
				loader.load(this, filename);

				// If loading was cancelled before it finished then return null
				if (loader.isCancelled()) return result;

				// If loading failed then return null
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				// The age is measured from when loading began. A negative age (modified after the
				// start, or a clock jump) also counts as stale. Example: with a limit of 86400000
				// and an age of 90000000, the result is STALE.
				final long fileAge = startLoading-loader.lastModified;
				if (maxAgeMillis > 0 && (fileAge < 0L || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// Wrap up playlist
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before the caller stores the playlist in currentPlaylist
				// and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// A missing file sets NOT_FOUND without a stack trace. Other IO failures are
				// printed and set ERROR_LOADING. Either way the method returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming an enum
			// constant breaks statuses already saved.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Gets the action prefix used by the service.
	 *
	 * @return Action prefix used by the service.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev572857.app607068.Audio143962" + ".PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist (in the current thread!).
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept both in memory and in preferences, so readStatus can report it from
	 * outside the service and across restarts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Store status in preferences
		SharedPreferences preferences = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a status is persisted
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the in-memory status, so setStatus has to be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is mid-save is not cancelled while the status is SAVING, so a save in
		// progress can finish writing.
		if (status != PlaylistStatus.SAVING && loader != null && (
			loader.isRunning() || loader.isSaving()
		)) {
			// Cancel playlist loader
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (
			expander.isRunning() || expander.isPending()
		)) {
			// Cancel playlist expander
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This one-day default applies only when the intent has no max-age extra.
				long maxAge = 24*3600*1000L;
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, whatever the result, so a
					// cancelled load reports CANCELLED_LOADING rather than a loaded or not-loaded
					// result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(responseIntent);
						}
					} else {
						final Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
						// receivers why nothing was loaded.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(responseIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// A missing extra gives an id of 0. getStringArray throws on 0, so an EXPAND
					// intent needs all four resource ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Create a playlist expander
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy settings of the template playlist
								expander.rootPath = playlist.rootPath;
								expander.folder = playlist.folder;
								expander.extension = playlist.extension;
								expander.sortOrder = playlist.sortOrder;

								// Add tracks and build expanded playlist
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, and is notified before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(responseIntent);
						}

						// Save now?
						if (saveAfterExpanding) {
							// This runs on the same worker thread, so the save finishes before the
							// next queued intent is handled.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist sets SAVING again and handles a null playlist by reporting
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here, before queuing, because onHandleIntent runs intents one
				// at a time and would reach CANCEL only after the current task ends.
				cancelled = true;

				if (loader != null) {
					// Cancel playlist loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Cancel playlist expander
					expander.cancel();
				}

				// Stop this service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
