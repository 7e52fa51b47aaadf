/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can report progress without a service instance. A load
 * reads a file through PlaylistLoader and rejects it if it is too old. It then hands the playlist
 * to AudioService, stores it in the static currentPlaylist and sends a local broadcast. An expand
 * builds a new playlist from currentPlaylist plus string-array resources, and may save it
 * afterwards. Cancel intents are caught in onStartCommand on the main thread and set volatile
 * flags that the worker checks.
 */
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

public class Audio143966_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. Load and expand write it; expand and save read
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by onStartCommand on the main thread and read by the load and expand branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	
	public Audio143966_PlaylistManager() {
		super("Audio143966_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio143966_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, fileName);
		intent.putExtra(MAX_AGE_KEY, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is young
	 * enough. Age is measured from a timestamp taken before the load starts. For example, with
	 * maxAge 86400000 and lastModified two hours before now, age is 7200000, so the file is
	 * accepted and FRESH. A file two days old is STALE and gives null. A negative age (a future
	 * lastModified) also counts as stale unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if(loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(loader.isCancelled() == false && loader.hasFailed() == false) {
					final long age = now - loader.lastModified;
					if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				        // AudioService gets the playlist before onHandleIntent stores it and
				        // broadcasts.
				        AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 
		return pl;
	}
	
	/**
	 * Reads the persisted status, so it can be called with any context. It gives UNKNOWN when
	 * nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_KEY)) {
				final String sStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(sStatus);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success returns early, before those lines.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if(playlist != null && fileName != null && "".equals(fileName) == false) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy sees this save loader
			// rather than the earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
	    			loader.save(this, fileName);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(fileName);
	    			return;
	    		} catch(final IOException e) {
	    			e.printStackTrace();
	    			// fall through
	    		}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the field and the stored value in step, so getStatus and broadcastError report the
	 * same state.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_KEY, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String statusKey, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(statusKey, status.name());
				// commit blocks until the write is done, which is acceptable here because callers
				// run on the worker thread.
				editor.commit();
			}
		}
	}
	
	// intent actions, broadcast actions and extra keys
	private static final String LOAD_PLAYLIST_ACTION = getActionPrefix() + "action.LOAD",
			EXPAND_PLAYLIST_ACTION = getActionPrefix() + "action.EXPAND",
			SAVE_PLAYLIST_ACTION = getActionPrefix() + "action.SAVE",
			CANCEL_EXPAND_OR_SAVE_ACTION = getActionPrefix() + "action.CANCEL",
			PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
			PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
			PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR",
			STATUS_KEY = "STATUS",
			FILENAME_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME",
			PLAYLIST_ID_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.PLAYLIST_ID",
			STATUS_BROADCAST_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS",
			FILES_RES_ID_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID",
			TITLES_RES_ID_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID",
			DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			MAX_AGE_KEY = "com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcasts reach only receivers registered inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel a running load unless saving; cancel a running expansion
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The load loader is cancelled by setting its state directly. While SAVING, the save
			// loader is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_KEY);
				// Defaults to one day (86400000 ms) when the extra is missing.
				final long maxAge = intent.getLongExtra(MAX_AGE_KEY, 1000L * 60 * 60 * 24);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
		    	final Playlist playlist = loadPlaylist(fileName, maxAge);
		    	// Any of the three cancel flags turns the result into CANCELLED_LOADING, even when
		    	// a playlist came back.
		    	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
		    	} else if(playlist != null) {
		            if(playlist != null) {
		    			final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME_KEY, fileName);
						loadedIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
		    			broadcastManager.sendBroadcast(loadedIntent);
		    		}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
					// ERROR_LOADING, as set by loadPlaylist.
					notLoadedIntent.putExtra(STATUS_BROADCAST_KEY, status.name());
					notLoadedIntent.putExtra(FILENAME_KEY, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
            } else if(EXPAND_PLAYLIST_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes a local copy of the static field, so later writes to it do not change
            	// which base this expansion uses.
            	final Playlist basePlaylist = currentPlaylist;
        		Playlist newPlaylist = null;
        		if(basePlaylist != null) {
        			String originalPlaylistId = basePlaylist.id;
        			// Resource ids come from the extras and default to 0 when missing.
        			final int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
        			final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
        			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
        			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
        			final String fileName = intent.getStringExtra(FILENAME_KEY);
        			// Saving needs the flag and a name that is not empty. A null name passes this
        			// test, and savePlaylist then reports ERROR_SAVING.
        			final boolean saveAfterExpanding = "".equals(fileName) == false && intent
        					.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
        			if(cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, basePlaylist.id);
        				return;
        			} else if(basePlaylist != null) {
        				final Resources resources = getResources();
        			    if(resources != null) {
        			    	expander = new Playlist.PlaylistBuilder(basePlaylist.id, 
        			    			basePlaylist.name);
        			    	if(expander != null) {
        			    		// The four arrays go to addTracks side by side.
        			    		final String files[] = resources.getStringArray(filesResId),
        			    				titles[] = resources.getStringArray(titlesResId),
        			    				descriptions[] = resources.getStringArray(descriptionsResId),
        			    				trackTypes[] = resources.getStringArray(trackTypesResId);
        			    		// The new playlist keeps the base's id and name through the
        			    		// builder constructor, and copies its descriptive fields here.
        			    		expander.description = basePlaylist.description;
        			    		expander.imageUrl = basePlaylist.imageUrl;
        			    		expander.author = basePlaylist.author;
        			    		expander.link = basePlaylist.link;
        					    newPlaylist = expander
        					    		.addTracks(files, titles, descriptions, trackTypes)
        					    		.build();
        			        }
        			    }
        			}
        			// The builder's cancel check comes first, so a cancelled build is reported as
        			// cancelled rather than as an error.
        			if(expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, originalPlaylistId);
        			} else if(newPlaylist == null) {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, originalPlaylistId);
        			} else {
        				setStatus(PlaylistStatus.EXPANDED);
        		        // The service receives the expanded playlist, which currentPlaylist becomes
        		        // below.
        		        AudioService.onPlaylistExpanded(newPlaylist);
        				if(newPlaylist != null) {
        	    			final Intent expandedIntent = new Intent();
        					expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Replaced before the broadcast and before any save.
        					currentPlaylist = newPlaylist;
        					expandedIntent.putExtra(PLAYLIST_ID_KEY, newPlaylist.id);
        	    			broadcastManager.sendBroadcast(expandedIntent);
        					if(saveAfterExpanding) {
        						savePlaylist(newPlaylist, fileName);
        					}
        	    		}
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if(SAVE_PLAYLIST_ACTION.equals(action)) {
            	// savePlaylist sets SAVING again and falls to ERROR_SAVING if currentPlaylist is
            	// null.
            	setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra(FILENAME_KEY);
            	savePlaylist(currentPlaylist, fileName);
            } else if(CANCEL_EXPAND_OR_SAVE_ACTION.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job running now
	 * instead of waiting behind it. The cancel intent is still passed to super and later reaches
	 * the empty branch in onHandleIntent.
	 */
	@Override 
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			if(CANCEL_EXPAND_OR_SAVE_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which also cancels any pending or
				// running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Sends the current status field, so callers set the status before calling this. The file name
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_BROADCAST_KEY, status.name());
		if(fileName != null) {
			intent.putExtra(FILENAME_KEY, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
