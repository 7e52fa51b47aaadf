package com.mivorio.dev572857.app607068;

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

/**
 * <p>
 * Intent service to load, expand, and save playlists in the background. Check the status to see if
 * it's doing something first.
 * </p>
 */
public class Audio143959_PlaylistManager extends IntentService {

	public static String getPrefix() {
		// The trailing dot lets action and broadcast names be appended directly. Without the dot,
		// the prefix is the shared-preferences file name.
		return "com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	// Extras use the package-wide prefix, without the activity name
	private static final String EXTRA_STATUS = "com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This static field is shared by all instances and by callers, and is read and written through
	 * getSharedPlaylist and setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that loads the given playlist file with no maximum age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio143959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Omitting this extra
		// instead gives onHandleIntent's default of one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * <p>
	 * Attempts to load the given playlist file.
	 * </p>
	 */
	private Playlist loadPlaylist(final String sourceName, final long maxAgeMillis) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			final long now = System.currentTimeMillis();
			this.playlistLoader.load(this, sourceName);
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
				// We've been cancelled or loading failed; a failed load is an error
				if (this.playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// The time is taken before loading, so load time does not count towards the file's
			// age.
			final long ageMillis = now - this.playlistLoader.lastModified;
			/*
			 * Throw the playlist out if a max age is set and the diff from now is negative
			 * (modified in the future?) or is more than the limit
			 */
			if ((maxAgeMillis > 0)
					&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The status is only set to FRESH after createPlaylist returns. A FileNotFoundException
			// or IOException leaves the result null.
			playlist = this.playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the last status stored by the service.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// This must be the same preferences file that putStatus writes, which is the prefix
		// without its trailing dot.
		final SharedPreferences prefs = ctx.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
		} else {
			return defaultStatus;
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Regardless, we're now saving
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status, which can be fetched later using {@link #getStatus(ContextWrapper)}
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Broadcasts that the playlist was saved properly
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores a status in the service's shared preferences
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, value.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				prefsEdit.commit();
			} // else: Couldn't get editor
		} // else: Couldn't get saved settings
	}

	/**
	 * Broadcasts an error loading, expanding or saving
	 */
	private void broadcastError(final String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the shared playlist instance's last value.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the service is loading a playlist or expanding it
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether or not the service is saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio143959_PlaylistManager() {
		super("Audio143959_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the playlist loader and expander if they're still running
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set the status right away
				setStatus(PlaylistStatus.LOADING);
				// Try to load the playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default of 1 day
				Playlist playlist = null;
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancel that arrives mid-load
					// reports CANCELLED_LOADING even if a playlist was returned.
					if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is set before the broadcast goes out, so receivers can
					// read it from getSharedPlaylist.
					setSharedPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains why nothing loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set it right away
				setStatus(PlaylistStatus.EXPANDING);
				// Get the existing playlist, which will be replaced
				Playlist playlist = getSharedPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Get the resources needed to expand it
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so a save requested with no filename ends
					// in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources == null) {
							// The resources object was not available
						} else {
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.playlistExpander == null) {
								// The playlist object was a problem
							} else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder expander = this.playlistExpander;
								expander.title = playlist.title;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						// Store and tell about it
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						// It was expanded. Whether we're gonna save it or not, here is the new expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes the shared
						// playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// Now try to save it
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// It wasn't expanded, report an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel requests are handled here on the main thread because onHandleIntent would only
		// see them after the running intent finishes.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel the playlist loader and expander now
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// However this will cause an immediate cancel, so it stops anything in progress, but also doesn't call onHandleIntent with any remaining intents
			stopSelf();
		}
		// This also queues the cancel intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
