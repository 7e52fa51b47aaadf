/*
 * Shows a list of audio tracks with play, pause, seek, previous and next controls, and drives
 * playback through a bound AudioService, cache state through a bound AudioCacheService, and
 * playlist load, expand and save work through Audio143959_PlaylistManager. onStart binds both
 * services and registers local broadcast receivers, and onStop saves, cancels, unbinds and
 * unregisters in turn, so service updates reach the screen between those calls. The playlist field
 * is compared with the service's playlist on almost every update: when they match, the screen
 * mirrors the service's state, position and title, and otherwise the controls show an idle,
 * no-track state. Shuffle and repeat modes live in a SharedPreferences file and are reapplied to
 * each newly loaded or expanded playlist. Per-track context menu items can set a ringtone,
 * notification or alarm sound after write-settings and storage permission steps, share a text
 * line, fetch track metadata into dialogs, or control downloads in the cache.
 */
package com.mivorio.dev572857.app607068;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself three times to the PlaylistAdapter constructor in refreshPlaylistView, once for
 * each adapter argument that takes this activity. onClick handles the transport buttons and the
 * shuffle and repeat indicators. onTrackClick and onCreateTrackContextMenu handle row taps and row
 * long-press menus.
 */
public class Audio143959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Returned as the analytics activity type. getEventKey lowercases it and appends a suffix, so
     * "Audio" becomes "audio_event".
     */
    static final String NOTIFICATION_TYPE = "Audio";

    /**
     * Name of the SharedPreferences file that holds the repeat and shuffle modes. It is separate
     * from getPreferences, which holds the list scroll position, the saved player state and the
     * current track index.
     */
    private static final String PREFS_NAME = "com.mivorio.dev572857.app607068.AudioActivity";
    /**
     * Keys inside PREFS_NAME. Each stores the enum constant name, for example "ONE_TRACK" or
     * "SHUFFLE", and is parsed back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Together they let a
     * recreated activity reopen the track info dialog with the same text and scroll position,
     * resume a pending metadata fetch, and restore the refresh menu state and the title line.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Context menu group ids. The group picks the action and the item id carries the track index,
     * so a notification-sound choice on track 5 arrives as group 2, item 5. Groups 1 to 3 are also
     * passed as permission request codes, which lets onRequestPermissionsResult map code 2 back to
     * TYPE_NOTIFICATION.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 cover playback and cache actions, and onContextItemSelected dispatches on
     * them by group id in the same way as the lower groups.
     */
    private static final int MENU_GROUP_ID_PLAY_TRACK = 11;
    private static final int MENU_GROUP_ID_CACHE_TRACK = 12;
    private static final int MENU_GROUP_ID_UNCACHE_TRACK = 13;
    private static final int MENU_GROUP_ID_LISTEN_TO_TRACK = 14;
    private static final int MENU_GROUP_ID_LISTEN_TO_CACHED_TRACK = 15;
    private static final int MENU_GROUP_ID_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_ID_STOP_TRACK = 17;
    private static final int MENU_GROUP_ID_RESTART_TRACK = 18;
    private static final int MENU_GROUP_ID_REMOVE_CACHED_TRACK = 19;

    /**
     * Ids for managed dialogs. GETTING_INFO shows an indeterminate progress dialog, and its
     * onPrepareDialog step starts the metadata fetch. showTrackInfo then removes that dialog and
     * shows TRACK_INFO, whose onPrepareDialog fills the text fields.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It differs from the ringtone group codes 1 to 3, and onActivityResult keys on it to resume
     * the pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /** Receive broadcasts from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast while the service's playlist does not match this activity's, so
         * playback from another screen never moves these controls. STATE_CHANGED updates buttons,
         * seek bar, blink and rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED
         * and ERROR replace the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the service must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    case Stopped:
                        // seekBar is set to null in onStop and is normally set again by
                        // updatePlaybackUi. A Stopped broadcast can arrive before that, so the
                        // view is looked up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopProgressBlink();
                        // Clears the title after a stop, unless it already shows the no-track
                        // text. This keeps that placeholder visible instead of blanking it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopProgressBlink();
                        break;
                    // Pausing starts the blinker, which toggles the current time label. Playing,
                    // Preparing and Stopped stop it again through stopProgressBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row after any state change. recyclerView is used without a null
                // check, so it must already be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only while a seek bar is cached. A position extra that is missing reads
                // as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev572857.app607068.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // If a new title comes in, make that the status text
                String text = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track string. A non-empty title that
                // arrives after playback has stopped, while a real title is still shown, blanks
                // the line instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // Playback has stopped, so clear the title
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev572857.app607068.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title as it is.
                String error = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receive broadcasts from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
     * and savePlaylist. The resulting playlist is not in the intent: it is read from the static
     * slot Audio143959_PlaylistManager.getSharedPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playlistIsLoaded is computed before the playlist field is replaced, so it tells
            // whether the service held nothing or held the old playlist. Only then is the new
            // playlist handed over as the service's own.
            if ("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the AudioService only if the service has no
                // playlist or is already using this one.
                boolean playlistIsLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap. Because the saved preferences normally supply
                // them, they overwrite whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null shared playlist leaves everything unchanged, including the old playlist
                // and the adapter.
                Playlist newPlaylist = Audio143959_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's track position into the new playlist when the tracks
                    // match, before the adapter sees it, so the highlighted row stays on the track
                    // being played.
                    syncPlaylistWithAudioService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the loaded playlist back through the manager, so the file carries the
                    // current shuffle and repeat modes.
                    savePlaylist();
                    if (playlistIsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // After the swap the playlist may now match a paused service, so the time
                    // label starts blinking as it does after a pause broadcast.
                    if (audioService != null &&
                            isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt by expansion. The reply
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the AudioService only if the service has no
                // playlist or is already using this one.
                boolean playlistIsLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Same handover as for a loaded playlist, but with no save here: expandPlaylist
                // asks the manager to save after expanding. The refresh animation ends whether or
                // not a playlist arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio143959_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithAudioService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistIsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is to end the refresh animation. A
                // status string that is not a PlaylistStatus name makes valueOf throw.
                String statusStr = intent.getStringExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Brings the cache state of the playlist's tracks in line with the cache service */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads. cacheConnection sets it before
         * execute, and without it doInBackground throws a NullPointerException on its first line.
         */
        Audio143959 owner;

        /**
         * Reconciles each playlist track that the cache service knows. When the service is bound
         * it also marks the playing track as PLAYING, STREAMING or PAUSED and marks stale play
         * states as STOPPED. It returns true when any status or flag was written, so onPostExecute
         * redraws only then. Tracks are checked in playlist order and the loop stops as soon as
         * onStop cancels the task.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean anyChanged = false;
            if (playlist != null && owner.cacheService != null) {
                // The names wifi and mobile hold NetworkState.isCacheAllowed() and
                // NetworkState.isDownloadAllowed(). The first gates pinning and the second gates
                // starting queued downloads.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean mobile = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // Compares against the service's playlist so that a track is treated as
                    // playing only when the service plays this very playlist.
                    boolean inThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // For another playlist the comparison target is AudioItem.empty(). The block
                    // that marks the playing track also requires inThisPlaylist, so no track here
                    // is marked as playing in that case.
                    AudioItem playingItem = inThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playingThisItem = item.isSameAs(playingItem);
                            if (owner.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A pinned item keeps its pin only while pinning is allowed and
                                // its file still exists on disk. Otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!(wifi && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item is pinned if allowed and
                                    // present, and otherwise reset to NONE. Both outcomes count as
                                    // a change, so an item whose file exists while wifi is false
                                    // goes from DOWNLOADED to NONE.
                                    if (wifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                // state comes from the CacheItem fetched at the top of this
                                // iteration. The later checks therefore act on what the item
                                // looked like before the writes above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Starts QUEUED downloads once downloads are allowed. Live streams
                                // and items that are not downloadable stay queued.
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items can be downloaded now
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!inThisPlaylist || !playingThisItem))
                                {
                                    // Clears a PLAYING or STREAMING mark left on a track the
                                    // service is no longer playing, for example after the service
                                    // moved on to the next track.
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // This is the currently playing track.
                            if (inThisPlaylist && playingThisItem) {
                                // A stopped service writes nothing for its current track, so that
                                // track keeps whatever status the checks above left it with.
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState playingState = (owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    owner.cacheService.setStatus(url, playingState);
                                    anyChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the pin and DOWNLOADED rules run. Play
                    // states stay as they are because there is nothing to compare them with.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(wifi && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            // The Boolean is autoboxed through the Object result and cast back in onPostExecute.
            return anyChanged;
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache skips the redraw, and so
         * does a recyclerView that is no longer set.
         */
        @Override
        protected void onPostExecute(Object o) {
            boolean anyChanged = (Boolean)o;
            if ( ! isCancelled() && anyChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * One sync pass per cache binding. It is created in cacheConnection and cancelled and cleared
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to AudioService. On connect it records the service, refreshes the controls and
     * reconciles playlists: an empty service receives this playlist without auto-play, and a
     * service holding the same tracks lends its own copy with its position. A service playing some
     * other playlist is left alone. Finally any pending auto-play request is used up.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder. The null checks that follow cover a
            // null service reference.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blink when reconnecting to a paused service on this playlist, for
            // example after rotating the screen while paused.
            if (audioService != null &&
                    isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromAudioService = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this one with startIndex 0 and
                // auto-play off, so binding alone never starts sound.
                if (playlistFromAudioService == null || playlistFromAudioService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playlistFromAudioService)) {
                    // Same tracks, so use the AudioService's copy with its position.
                    playlist = playlistFromAudioService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistFromAudioService);
                    }
                }
                // A track index from the launching intent wins over a generic auto-play, and each
                // is used only once. As in the refresh, it never interrupts playback.
                if (autoPlayTrack >= 0) {
                    // With AutoPlayTrack 3, a stopped service plays track 3, and so does a service
                    // paused on a different playlist. A service that is playing, or paused on this
                    // same playlist, is left as it is, and autoPlayTrack is still reset to -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
        // guarded by audioService != null can still reach it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it calls select and load with fixed file names
     * and then starts a new CacheSyncTask. The task therefore starts only after both calls have
     * returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.load("Audio143959_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio143959.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and the cache handle. cacheService itself keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * The metadata task currently running for the info dialog. The progress dialog's cancel
     * listener and onDestroy cancel it, and showTrackInfo clears it.
     */
    MetadataTask infoTask;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and a non-null restored
     * value tells onCreate that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose status query produced no info. While it matches,
     * differsFromLastBad skips querying that stream again and the dialog shows empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the fields only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, filled by showTrackInfo and saved across recreation. A
     * null or empty field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;

    /**
     * True when the track list needs expansion by the playlist manager. It decides whether onStop
     * saves, whether onRestart reloads, and whether the refresh menu item is shown.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist are ready. onServiceConnected
     * or refreshPlaylistView uses it up and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainedOnConfigChange;

    // Runtime data
    protected RecyclerView recyclerView;
    /**
     * Drives list scrolling. saveListPosition reads the first fully visible row and
     * restoreListPosition scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It may be replaced by the service's copy when the tracks match, or
     * by a playlist arriving from the manager.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    /**
     * Views looked up lazily and cached. onStop sets seekBar and trackTitleView to null, and
     * playTrack sets trackTitleView to null, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Last text passed to setTrackTitle, saved across recreation. Comparisons with the no_track
     * string use it to decide whether a real title may be replaced.
     */
    private String statusText;
    /**
     * Every receiver here is registered with this local manager, so they only hear broadcasts sent
     * inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered between onStart
     * and onStop, which keeps registration from happening twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The request code and track index wait here while a permission dialog or the system
     * settings screen is open. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Refresh menu item. Expanding its action view serves as the busy animation. It is null before
     * the menu exists and when the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * True when an animation was asked for before refreshItem existed. onCreateOptionsMenu replays
     * the request, and the value is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState reads
     * the scroll position from it.
     */
    private View trackInfoView;

    private boolean cacheBound;

    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind again. onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Menu switches, all enabled here. onContextItemSelected checks them again, so turning one off
     * also disables its handler.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * A single Toast is reused, so fast taps on the indicators replace the text instead of queuing
     * messages.
     */
    private Toast toast = null;

    /**
     * Next visibility for the current time label, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread. The
     * info dialog code uses it to leave callbacks before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Holds Color.WHITE until onCreate replaces it with DefaultTitles.getDefaultId. The result is
     * passed to DefaultTitles.getTitle for the fallback share text.
     */
    int appNameResId = Color.WHITE;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means none, and it
     * is used up at most once.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Each tick shows or hides the current time label and flips blinkVisible. Ticks while the
        // label is not cached do nothing.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second while the service plays. It reposts itself
     * only while isPlaying() is true, so a pause or stop ends the loop. A position of -1 still
     * goes to setProgress, while the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posStr = TimeFormatter.format(position);
                        setCurrentTimeText(posStr);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the controls. Color.WHITE means the text colour of the toolbar theme is used when that
     * theme attribute resolves to a resource, and any other value is used directly. Shuffle and
     * repeat indicators get inactiveTint, which ThemeUtils derives from activeTint. Each view may
     * be missing, and a missing view is skipped.
     */
    private void applyColorTheme(int accentColor) {
        if (accentColor == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeTint = accentColor;
        }
        inactiveTint = activeTint;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeTint);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeTint);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImage != null) {
            indicatorShuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImage != null) {
            indicatorRepeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }

    /**
     * Tints used by the controls and mode indicators until applyColorTheme replaces them.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Background colour for the music controls, kept from the last non-white swatch accent.
     */
    private int toolbarColor;
    /**
     * Shared by every instance of this activity through the static field.
     */
    private static MivorioActivity.ParentChecker parentCheck = new MivorioActivity.ParentChecker();

    /**
     * A white accent leaves the controls background as it is. The tint always follows the swatch's
     * title text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int titleTextColor) {
        if (accentColor != Color.WHITE) {
            toolbarColor = accentColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleTextColor);
    }

    /**
     * Inflates the controls, connects buttons and the list, restores saved state, then picks the
     * playlist source. It loads the saved JSON if the list needs expansion, builds it in place
     * from resource arrays otherwise, or waits for a manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143959_activity_title);
        // findViewById can return the ViewStub only before it has been inflated. On a later lookup
        // the id belongs to the inflated layout, so the stub check is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID means the inflated view keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons absent from the layout are skipped, so a layout without a prev or next button
        // still works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == Color.WHITE) {
            appNameResId = DefaultTitles.getDefaultId(this);
        }

        // True when the saved state had the info dialog open or a fetch under way. In that case
        // the saved playlist is loaded with a max age of 0 instead of a day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            // Puts back the title line immediately, before any service state arrives.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh state so that onCreateOptionsMenu can restart the animation
            // after rotation.
            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. The value is used by onServiceConnected or
            // refreshPlaylistView, whichever first finds both the service and the playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager already has a load or expand running, no new request is made and the
        // pending reply delivers the playlist.
        boolean expansionOngoing = Audio143959_PlaylistManager.isLoadingOrExpanding(this);
        if ( ! expansionOngoing) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143959_track_types, R.array.Audio143959_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to a day old unless track info is being restored
                boolean checkAge = !showingTrackInfo && !trackInfoPending;
                // The age limit reaches the manager as the MAX_AGE_MILLISECS extra of
                // loadPlaylist.
                long maxAge = checkAge ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // and shown at once. The preferences supply its modes, and it is never saved by
                // onStop.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio143959/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio143959_track_files,
                        R.array.Audio143959_track_titles,
                        R.array.Audio143959_track_descriptions,
                        R.array.Audio143959_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id for both the built and the expanded
                // list.
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch computes the flags here. A recreated instance keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio143959_track_types, R.array.Audio143959_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restarts the animation for a manager expansion that is still running. The menu may
            // not exist yet, in which case startRefreshAnimation only records the request.
            if (Audio143959_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints with the theme colours until onToolbarSwatchReady supplies swatch colours.
        applyColorTheme(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Shows play or pause, never both. Playback of a different playlist counts as not playing, so
     * updatePlayButtons(true) while another playlist plays still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean anyPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play is hidden while playing
        if (playButton != null) {
            if (anyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        // Pause is hidden if nothing is playing
        if (pauseButton != null) {
            if (anyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds AudioService once per start cycle and binds AudioCacheService on every start, which
     * onStop undoes on every stop. It registers each receiver that is not yet registered and then
     * draws the controls, which show the no-track state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( ! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev572857.app607068.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Draws the controls straight away, before the service connects.
        updatePlaybackUi();
    }

    /**
     * Runs only when returning from stopped. For an expandable list, an EXPANDED manager status
     * triggers a fresh expansion, and a SAVED status reloads the JSON with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio143959_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the refresh flags. The scroll position is read from the live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position first
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Records the list position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedOnConfigChange = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all three receivers, drops the cached seek
     * bar and title views, and ends the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Save the playlist if needed
            if ( ! Audio143959_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding also covers a bind that has not connected yet, so that bind is released
        // as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinds the cache service unconditionally, mirroring the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next start, so stale references never outlive the
        // stop.
        trackTitleView = null;
        seekBar = null;

        // Don't animate when we're not visible
        stopRefreshAnimation();
    }

    /**
     * Cancels the metadata task and stops the blinker before super.onDestroy. audioService is set
     * to null so later callbacks skip service work.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        progressBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu radio entries that match the modes. For example SHUFFLE checks
     * shuffle_mode_on, and ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeMenu.findItem(menuId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Refresh saves the scroll position before expanding, so the rebuilt list returns to the same
     * row. The shuffle entries leave consumed false, so super.onOptionsItemSelected also receives
     * them. Repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventKey = getEventKey();
                String eventValue = getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Builds the share text from the service's now-playing text and, for a remote item,
            // its uri. Without a service track it uses the selected playlist item. An empty result
            // falls back to the listening_to string with the app title.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Share what the AudioService has been playing
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }
                    // A remote item adds its uri after a space, or alone when there is no
                    // now-playing text.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = describeItem(selectedItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
                break;
            // Sends the service's own stop action through startService instead of calling it
            // directly.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Shows share as an action icon when enabled and removes it otherwise. The refresh item stays
     * only when refreshNeeded is set, and a pending animation is replayed once the item exists.
     * The result comes from the superclass's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static String getEventKey() {
        return NOTIFICATION_TYPE.toLowerCase() + "_event";
    }

    /**
     * Expanding the refresh item's action view is the animation. Without the item the request is
     * stored in refreshAnimating and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Clears the stored request even when there is no item, so a later menu creation does not
     * start an animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar each time. When the service is missing or plays another playlist,
     * everything is reset to the no-track state. Otherwise duration, position, title and buttons
     * come from the service, the per-second updater is posted while playing, and the user seek
     * listener is installed again.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing real is shown yet, so
                    // a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0 and "0:00", and a duration of -1 shows as
                    // "0:00".
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posStr = TimeFormatter.format(position);
                        setCurrentTimeText(posStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    String durStr = (duration != -1) ?
                            TimeFormatter.format(duration) :
                            "0:00";
                    setTotalTimeText(durStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active. The time
                        // label follows the drag even when the seek is not sent.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String posStr = TimeFormatter.format(progress);
                                setCurrentTimeText(posStr);
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist later, then restores the
     * scroll position. When both the playlist and the service exist it uses up a pending auto-play
     * request with the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio143959.this,
                    Audio143959.this,
                    Audio143959.this,
                    playlist,
                    R.layout.audio_list_row_audio143959));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Plays the requested track only if the service is stopped or paused on another
            // playlist. autoPlayTrack is reset to -1 either way.
            if (autoPlayTrack >= 0) {
                Playlist playlistFromAudioService = audioService.getPlaylist();
                boolean playlistIsLoaded = playlist.matches(playlistFromAudioService);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !playlistIsLoaded) {
                    // Paused on a different playlist, so switch to this one
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist playlistFromAudioService = audioService.getPlaylist();
                boolean playlistIsLoaded = playlist.matches(playlistFromAudioService);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playlistIsLoaded) {
                    // Paused on a different playlist, so switch to this one
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Saved preference first. getSavedRepeatMode falls back to OFF when the key is missing, so the
     * playlist, service and OFF fallbacks here apply only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The playlist travels through the manager's static shared slot, not the intent, so it is set
     * before the service starts. The reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.action.SAVE", null, this, Audio143959_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143959_playlist.json");
        Audio143959_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist carrying the name, modes and id and puts it in the shared slot. It
     * then asks the manager to fill it from the resource arrays and save it to the JSON file. The
     * local playlist shadows the field, which stays unchanged until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143959_PlaylistManager.class);
        Playlist.PlaylistBuilder pbuilder = new Playlist.PlaylistBuilder(this);
        pbuilder.name = "Audio143959/playlist_0";
        pbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pbuilder.shuffleMode = getShuffleMode();
        pbuilder.repeatMode = getRepeatMode();
        pbuilder.playlistId = getClass().getName();
        Playlist playlist = pbuilder.build();
        Audio143959_PlaylistManager.setSharedPlaylist(playlist);
        expanderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143959_track_files);
        expanderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143959_track_titles);
        expanderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143959_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143959_track_types);
        expanderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143959_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the JSON file. It answers PLAYLIST_LOADED when it has a playlist
     * and PLAYLIST_NOT_LOADED otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loaderIntent = new Intent("com.mivorio.dev572857.app607068.Audio143959.PlaylistManager.action.LOAD", null, this, Audio143959_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143959_playlist.json");
        loaderIntent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loaderIntent);
    }

    /**
     * Builds the share text for one item. With title "Song", no album, artist "Band" and year
     * "1999" the text is "Song (Band, 1999)", and a remote item appends a space and its uri. A
     * blank title uses the uri alone, and no usable text gives "".
     */
    private String describeItem(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackName = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // Wraps the result in the listening_to format, except when empty, so callers can test the
        // length for a fallback.
        String msg = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
        return msg;
    }

    /**
     * Returning from the write-settings screen continues to the storage permission step if writing
     * is now allowed. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // Both pending fields must be set. A cancel in between resets them to -1, and
                    // nothing is applied then.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Precondition: requestCode is a MENU_GROUP_ID_ ringtone group.
     * That group is reused as the permission request code, so onRequestPermissionsResult can tell
     * which sound to set.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        // Stores the request first, because the rationale dialog and permission callbacks finish
        // it later from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, a confirm dialog comes first and OK then
            // triggers the request. Any other button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                String[] permissions = new String[] { perm };
                                // Uses the stored pendingRequestCode rather than the parameter,
                                // because the listener runs later.
                                ActivityCompat.requestPermissions(Audio143959.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(title, clickListener, cancelListener);
            } else {
                // No rationale needed, so the permission is requested directly with the menu group
                // as request code.
                String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
            }
        } else {
            // Permission already granted, so the sound is set at once and the pending fields are
            // cleared. Codes other than the three groups set nothing.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
                case MENU_GROUP_ID_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case MENU_GROUP_ID_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case MENU_GROUP_ID_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirm dialog. OK opens the system screen for this package's write-settings
     * permission, and onActivityResult resumes from there. Cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev572857.app607068"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(title, clickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. A
     * back press or outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
        ;
        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * The request code picks the ringtone type, and the track comes from pendingTrackIndex. A
     * denial or an empty result sets nothing. The pending fields are cleared for every code,
     * including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type = RingtoneManager.TYPE_RINGTONE;
        switch (requestCode) {
            case MENU_GROUP_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            case MENU_GROUP_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            case MENU_GROUP_ID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * type is the RingtoneManager constant. Live streams
     * cannot be used. A phone ringtone is refused on devices without telephony.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks in turn external storage, a playlist, a valid index, a non-live item and
        // telephony for the phone ringtone type. Each failure shows its own toast and stops. A
        // passing item is sent with its folder and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String msgFmt = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msgFmt, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony can still set a notification or alarm sound. Only
                    // TYPE_RINGTONE is refused there.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingIntent = new Intent(this, SetRingtoneService.class);
                        setRingIntent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM", item);
                        setRingIntent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingIntent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String noSdCardMsg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, noSdCardMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display string. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Negative indexes, which the adapter can report for no row, are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        String eventKey = getEventKey();
        String eventValue = getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, hands the whole playlist to the service, and sends the play action with
     * the index. If the service is not bound yet it also binds with the same intent. The item is
     * fetched from the adapter, so a missing adapter or item means nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Sync the playlist in case it's changed since last time
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final String playAction = audioService.getPlayAction();
                final Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent i = new Intent(playAction, null, this, serviceClass);
                i.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", trackIndex);
                startService(i);
                // The title view is looked up again on the next update.
                trackTitleView = null;
                if ( ! serviceBound) {
                    serviceBinding = true;
                    bindService(i, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a valid track: track info, then ringtone (only with
     * telephony), notification sound, alarm sound and share, each switched by its enabled flag.
     * The item id of every entry is the track index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
            if (playlist != null && playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ID_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1 goes to
     * super.onContextItemSelected unhandled, and unknown groups go to super as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Context context = this;
        int trackIndex = item.getItemId();
        switch (trackIndex) {
            case -1:
                // Not a track item
                return super.onContextItemSelected(item);
            default:
                break;
        }
        boolean consumed = true;
        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog. onPrepareDialog for that dialog
            // starts the actual fetch.
            case MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_ID_TRACK_INFO_GETTING_INFO);
                    }
                }
                break;
            case MENU_GROUP_ID_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is obtained first and storage permission second. Both
                    // paths end in setRingtone.
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENU_GROUP_ID_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ID_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ID_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ID_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENU_GROUP_ID_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ID_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ID_SHARE:
                if (shareMenuEnabled) {
                    // Shares describeItem's text, or the app title line when that is empty. A null
                    // item or a missing playlist shows an error toast instead.
                    Intent sendIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {

                            shareText = describeItem(selectedItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, DefaultTitles.getTitle(context, appNameResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it when the download finishes. A
            // PLAY intent naming the track, playlist id and manager prefix is wrapped in a
            // PendingIntent. That intent also carries a LOAD PendingIntent, so the service can
            // reload the playlist from JSON if it no longer has it.
            case MENU_GROUP_ID_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                        // Start playing as soon as it's downloaded
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = selectedItem.title;

                        Intent playTrackIntent = new Intent("com.mivorio.dev572857.app607068.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_ID", playlist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_MANAGER_PREFIX", Audio143959_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev572857.app607068.extra.TITLE", trackTitle);
                        }
                        // Lets the service reload the playlist if it is gone
                        Intent loadIntent = Audio143959_PlaylistManager.createLoadIntent(this, "Audio143959_playlist.json");
                        // Each PendingIntent gets its own IdGenerator request code, so the two do
                        // not collapse into one or replace an earlier one with the same intent.
                        PendingIntent actualLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playTrackIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_LOAD_INTENT", actualLoadIntent);
                        PendingIntent notificationIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        // With a bound cache service the download starts directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY and the play PendingIntent is sent to
                        // AudioCacheService.
                        if (notificationIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, notificationIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(downloadIntent);
                            }
                            String eventKey = getEventKey();
                            String eventValue = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a plain download with no auto-play, through the bound service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case MENU_GROUP_ID_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                        Intent cacheIntent = null;
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            // No cache service, so just download the file
                            cacheIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case MENU_GROUP_ID_UNCACHE_TRACK:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both listen entries play through playTrack, whether the track is cached or not.
            case MENU_GROUP_ID_LISTEN_TO_TRACK:
            case MENU_GROUP_ID_LISTEN_TO_CACHED_TRACK: {
                playTrack(trackIndex);
                String eventKey = getEventKey();
                String eventValue = getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the service holds this playlist and this track is its current one.
            case MENU_GROUP_ID_PAUSE_TRACK:
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        // Same playlist and track as in the service, so pause it
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                }
                break;
            // Same rule as pause: stop is sent only for the service's current track.
            case MENU_GROUP_ID_STOP_TRACK:
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        // Same playlist and track as in the service, so stop it
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                }
                break;
            // The current track of an active playlist is rewound with seekTo(0). Any other track
            // only has its cache priority set to 0, which needs the cache service. Rows redraw
            // when either happened.
            case MENU_GROUP_ID_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        // Rewind the track that the service has loaded
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // none is bound.
            case MENU_GROUP_ID_REMOVE_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * True only when both objects exist and the service's playlist matches this one. The activity
     * takes over playback controls only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Reports telephony unless TelephonyManager says PHONE_TYPE_NONE. A missing manager counts as
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist and shuffles each one. The
     * service copy is not shuffled again when it already shares order with the local one, because
     * that would reshuffle the same tracks twice. The mode is saved and an optional toast is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling the same order twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        savePlaylistMode(shuffleMode);
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the service first and then the local playlist. It then updates the indicator, saves the
     * preference and shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        saveRepeatMode(repeatMode);
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both with activeTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the effective modes, which are normally the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /** Keeps the track position of the AudioService's playlist when it has the same tracks as the given one */
    private void syncPlaylistWithAudioService(Playlist newPlaylist) {
        // If the service holds a playlist that is not equivalent to the current field but matches
        // the new one, the service's current index is carried over. When that index is -1 or out
        // of step with the playing item, the item is found in the new list by identity and then by
        // uri. For example, an item at 4 in the service's copy may be found at 6.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.verify();
                if (!audioServicePlaylist.isEquivalent(playlist)) {
                    // A service playlist with different tracks is left alone and is not replaced
                    // by the new one.
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An item that cannot be found gives -1, which isValidIndex rejects, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied whenever the service has a playlist, so rows of the
                // new list show the same state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or its playlist matched, and the service
            // adopts the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or file name, otherwise true if the cache path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reads "listIndex" from the activity-private preferences, defaulting to 0, and scrolls there
     * without animation.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, for example with an empty list. That case is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Stores the player state name and current index next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode. The saved value, which defaults to SEQUENTIAL, wins
     * unless getPlayerPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistMode(Playlist.ShuffleMode shuffleMode) {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored text is not a ShuffleMode name.
            return Playlist.ShuffleMode.valueOf(modeStr);
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored text is not a RepeatMode name.
            return Playlist.RepeatMode.valueOf(modeStr);
        }
        return null;
    }

    private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state, so read-only media counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * The view is looked up lazily and missing views are skipped.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so later comparisons and saved
        // state still see the new text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopProgressBlink() {
        if (progressBlinker != null) {
            // Does nothing while the time label has not been looked up, so the blinker keeps its
            // state until the label exists.
            if (currentTimeView != null) {
                progressBlinker.stop();

                // Always show it when we're playing
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and next go to the service only for an active playlist, and otherwise just move the
     * local selection and redraw. The indicators toggle shuffle and cycle repeat OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play){
            if (audioService != null) {
                // Sync the playlist in case it's changed since last time
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio143959.this, serviceClass);
                playIntent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String eventKey = getEventKey();
                String eventValue = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, the buttons move only this list's selection
            // and the other playback is not touched.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return NOTIFICATION_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143959_activity_title);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_ID_TRACK_INFO_GETTING_INFO:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                d = gettingInfoDialog;

                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // it is created fresh next time. Without a task the cancel only closes it.
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_GETTING_INFO);
                        }
                    }
                });

                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * TRACK_INFO copies the stored text into the view and hides sections whose value is empty.
     * GETTING_INFO starts the fetch that suits the item: a stream status query for live streams,
     * an asset reader for bundled files, or a file reader for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Nothing is filled while showingTrackInfo is false or the view is missing.
                if ( ! showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // Title
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows the track_has_no_title string.
                if (titleView != null) {
                    boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                    String value = hasTitle ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(value);
                }
                // Artist
                View labelLine = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, stream and description follow one rule. A non-empty value
                // shows its heading, line and text view, and an empty one hides all three with
                // GONE so no gap remains.
                View valueLine = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (valueLine != null) valueLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        String value = trackInfoArtist;
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (valueLine != null) valueLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                // Album
                labelLine = trackInfoView.findViewById(R.id.album_heading);
                valueLine = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (valueLine != null) valueLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        String value = trackInfoAlbum;
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (valueLine != null) valueLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                // Year
                labelLine = trackInfoView.findViewById(R.id.year_heading);
                valueLine = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (valueLine != null) valueLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        String value = trackInfoYear;
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (valueLine != null) valueLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                // Stream info
                labelLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                valueLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (valueLine != null) valueLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (valueLine != null) valueLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                // Description
                labelLine = trackInfoView.findViewById(R.id.description_heading);
                valueLine = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (valueLine != null) valueLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        String value = trackInfoDescription;
                        valueView.setText(value);
                        valueView.setVisibility(View.VISIBLE);
                        // Scroll to the recorded position
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the new text has been laid out.
                        // Scrolling earlier would use the old content height.
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (valueLine != null) valueLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_ID_TRACK_INFO_GETTING_INFO:
                // Taken into a final local because the listeners and posted runnables below run
                // later and need this item.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Live streams are queried for their Shoutcast status
                        boolean needsUpdate = differsFromLastBad(item.uri);
                        // A stream whose uri equals lastBadHtml, or whose uri is null, is not
                        // queried again and shows empty stream info at once.
                        if (needsUpdate) {
                            pendingTrackInfoItem = item;
                            MetadataTask.Listener<ShoutcastInfo> listener = new MetadataTask.Listener<ShoutcastInfo>() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo info) {
                                    // No info means the query failed. The dialog still opens, with
                                    // the plain title.
                                    if (info == null) {
                                        // The failing uri is remembered, so the next request skips it.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            // infoTask is set so that cancelling the progress dialog or onDestroy
                            // can stop the query.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataTask.Listener<TrackInfo> listener = new TrackInfoResultCallback(this, item);
                        // Asset tracks are read through an AssetFileDescriptor, and all other
                        // tracks by uri through FileInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask metadataTask = new AssetInfoTask(listener);
                            infoTask = metadataTask;
                            try {
                                // Asset tracks live under the playlist's folder
                                String trackPath = item.uri;
                                // With folder "audio" and uri "a.mp3" the asset path becomes
                                // "audio/a.mp3". A null or empty folder keeps the uri as the path.
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackPath = folder + "/" + trackPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackPath);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                // A missing asset clears the task state, then the posted step
                                // closes the progress dialog and shows an error toast naming the
                                // track.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_TRACK_INFO_GETTING_INFO);
                                            String noInfoStr = getString(R.string.track_has_no_info);
                                            String msgFmt = getString(R.string.error_reading_track_info, noInfoStr);
                                            String msg = String.format(msgFmt, item.title);
                                            Toast.makeText(Audio143959.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask metadataTask = new FileInfoTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, as after a cancelled fetch, the dialog closes and a
                    // no-info toast appears. The work is posted instead of done inside
                    // onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_TRACK_INFO_GETTING_INFO);
                                Toast.makeText(Audio143959.this,
                                        R.string.track_has_no_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null url or for the uri stored in lastBadHtml, in which case no stream query is
     * made.
     */
    private boolean differsFromLastBad(String url) {
        boolean differs = url != null && !url.equals(lastBadHtml);
        return differs;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
            // The task state is cleared immediately, so a cancel arriving before the posted step
            // finds no task.
            infoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
            // The dialog switch is posted to the main thread because the listener can be called
            // from task code.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_TRACK_INFO_GETTING_INFO);

                    String shoutcastStr = "";
                    // Compared by reference with ShoutcastInfo.empty(). With a song title the
                    // dialog title becomes the item title, two line separators, then the song
                    // title. The stream text lists online or offline status and the listener,
                    // peak, maximum and bitrate lines.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                item.title + sep + sep + trackInfo.getSongTitle() :
                                item.title;
                        shoutcastStr = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastStr += sep;
                        shoutcastStr += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this item. The description comes from the item.
                    trackInfoShoutcast = shoutcastStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the fields. The scroll is
                    // reset to the top for each newly opened item.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
            }
    }
}
