/*
 * Shows one fixed playlist of audio tracks with play, pause, previous, next, seek, shuffle and
 * repeat controls, plus per-track context menus for track info, ringtone setting, sharing and
 * cache commands. Playback runs in AudioService and cached files in AudioCacheService: onStart
 * binds both and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them, so the service fields are only meaningful between those two calls. The playlist is either
 * built at once from resource arrays or requested from Audio143966_PlaylistManager, which reports
 * back by broadcast. The receivers then replace the playlist, merge the service's current track
 * into it and refresh the RecyclerView. Dialog ids 2 (track info) and 3 (progress while metadata
 * loads) share the trackInfo fields and pendingItem, and ringtone setting runs a write-settings
 * check, then a storage-permission check, keyed by pendingPermRequest and pendingPermItem.
 */
package com.mivorio.dev572857.app607068;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity itself is passed to PlaylistAdapter as both the row-click listener and the
 * context-menu listener, and to every control button as its click listener, so onTrackClick,
 * onCreateTrackContextMenu and onClick all arrive here.
 */
public class Audio143966 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it about this activity with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Item whose metadata the progress dialog (id 3) is fetching. The context menu sets it before
     * showDialog(3), onPrepareDialog reads it, and the callbacks clear it when done. It is also
     * saved under "GettingTrackInfo" so a recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; null when no lookup is in flight.
     */
    MetadataTask metadataTask;
    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate fills it from DefaultTitles, and the share actions use it
     * to build the fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) waiting for a write-settings or
     * storage-permission answer, with pendingPermItem holding the playlist position; both return
     * to -1 once the answer is handled or the user declines.
     */
    private int pendingPermRequest = -1;
    private int pendingPermItem = -1;

    View trackInfoView;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Both tints keep this starting value until applyThemeColors replaces them. Controls that are
     * "on" use the active color, and shuffle and repeat when off use the inactive one.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * serviceBinding is true from a bindService call until onStop, and serviceBound is true once
     * the connection reports in. onStart checks both so that a bind already in progress is not
     * requested a second time, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Display rotation captured once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; all start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Mirror of the text last passed to setTitleText. Several paths compare it with the "no track"
     * string to decide whether the title may be replaced, and it is saved as "StatusText" across
     * recreation.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, by refreshPlaylistView or onServiceConnected, whichever has both a playlist and the
     * service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track (index 0) is played once the playlist
     * and service are both ready; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Phase of the blinking elapsed-time label, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so the metadata
     * callbacks post their dialog work through it onto the UI thread.
     */
    private final Handler handler = new Handler();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True when the resource arrays describe a playlist that needs the playlist manager to load or
     * expand it. This chooses the loading path in onCreate, enables saving in onStop and enables
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh menu item in the options menu. progressWhenReady
     * remembers a request to show refresh progress made before the menu existed, and
     * onCreateOptionsMenu replays it.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * Control views are looked up lazily by the setters and cached here; onStop clears titleView
     * and seekBar so they are looked up again after a restart.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheHandle cacheHandle;
    private CacheSyncTask cacheTask;

    /**
     * Text shown by the track-info dialog (id 2). fillStreamInfo or TrackInfoCallback fills it,
     * onPrepareDialog copies it into the views, and it is saved and restored across recreation
     * together with the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * A URI that hasNewHtml treats as already seen, so a live stream equal to it skips the
     * server-status lookup. It is volatile because metadata callbacks may run on other threads,
     * and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Each blinker tick toggles the elapsed-time label between visible and invisible, which marks
     * paused playback; stopBlinking stops the ticks and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The label is found lazily by setCurrentTimeText, so a tick can arrive before it
            // exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service behind a get() call, and the result can be null,
            // which is why the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Refresh the controls first so they show the service's real state as soon as it is
            // bound.
            updatePlaybackUi();
            // A service paused on this same playlist gets the blinking time label again, because
            // the blinking state is not kept across binds.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we already have a playlist when the service is ready, assign the service playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours with start index 0
                // and autoplay off, so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance so the list shows the service's current index and
                    // player state. A service playing some other playlist is left alone.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If we got an autoplay command, play the track now, unless, as in
                // refreshPlaylistView, that would interrupt playback
                if (autoPlayTrack >= 0) {
                    // Same rule as refreshPlaylistView: the requested track plays only if the
                    // service is stopped, or paused on a different playlist. If the service is
                    // paused on this playlist, for example, the request is dropped rather than
                    // interrupting it.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Both flags reset even when nothing was played, so the launch request is
                    // acted on at most once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Refresh the shuffle and repeat icons now that the service's modes can be consulted.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; onStop still sees serviceBinding and unbinds.
            serviceBound = false;
        }
    };

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with the service's playback state. It is an inner class but gets the activity
     * through its activity field, which must be set before execute(). It returns true when any
     * entry was changed, so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio143966 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Until both the playlist and the cache service are present there is nothing to
            // reconcile, and the task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When isCacheAllowed is false, every cached file is treated as missing by the
                // checks below.
                final boolean wifiAvailable = NetworkState.isCacheAllowed();
                final boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // playing is true only when the service holds this playlist. Otherwise every
                    // item is compared against AudioItem.empty() instead of a real current item.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop also checks isCancelled, so onStop's cancel(true) ends it between
                    // items.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem == null) {
                            continue;
                        }

                        String audioSource = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isAvailable(audioSource)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioSource);

                            // A pinned entry whose file is gone, or not usable while caching is
                            // disallowed, loses its flag.
                            if (cacheItem.pinned) {
                                boolean exists = wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(audioSource, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(audioSource, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioSource, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the cacheItem fetched above, so the decisions
                            // below follow the state that entry held when it was fetched.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start downloading only when automatic downloads are
                            // allowed, and only for downloadable, non-live items.
                            if (autoDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!playing || !isCurrent) {
                                    activity.audioCacheService.setStatus(audioSource, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's cache status follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state (stopped,
                        // preparing) the item is skipped without touching its status.
                        if (playing && isCurrent) {
                            CacheItem.CacheState playbackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(audioSource, playbackState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound playback service, only the pinned and downloaded flags are
                    // reconciled; no playback states are written.
                    int itemCount = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem == null) {
                            continue;
                        }

                        String audioSource = audioItem.uri;
                        if (activity.audioCacheService.isAvailable(audioSource)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioSource);
                            // A pinned entry with its file present is already correct, so it is
                            // skipped and not counted as a change.
                            if (cacheItem.pinned) {
                                if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(audioSource, false);
                            } else {
                                // Unpinned entries are only examined when DOWNLOADED; queued or
                                // playing states are left for a pass made while the service is
                                // bound.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(audioSource, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioSource, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread. The whole adapter is redrawn, and only when the background
            // pass reported a change and the task was not cancelled.
            if ((!isCancelled()) && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder shape as the playback connection. The cache service then selects its
            // index file and loads this activity's cache file before the sync task reads it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            audioCacheService.select("audio_cache.dat");
            audioCacheService.load("Audio143966_cache.dat");
            // Each connection starts a fresh sync task; the task object is kept so onStop can
            // cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio143966.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service reference itself stays set; only the bound flag and cacheHandle are
            // cleared.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position into the seek bar and elapsed label, then reposts itself
            // after 1000 ms only while the service reports playing, so the loop ends by itself on
            // pause or stop.
            int current;

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                current = audioService.getPosition();
                // The service reports -1 when it has no position; the label then shows "0:00".
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds: one day from onCreate and onRestart, 0 when onCreate is restoring track info.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long milliseconds) {
        Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.action.LOAD", null,
                this, Audio143966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143966_playlist.json");
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    // Fills the track info fields for a live stream from its server status
    private void fillStreamInfo(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by identity, so only that exact instance, or null,
        // means no server data.
        String shoutcastText;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators, then
            // the song. For example "Radio" and "Song" give "Radio\n\nSong".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five status lines joined by line separators: online or offline, current and unique
            // listeners, peak, maximum and bitrate. Each line is formatted from a string resource.
            shoutcastText = getString((info.online != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Artist, album and year are cleared so onPrepareDialog hides those sections for streams,
        // while the item description is kept.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from metadata callbacks that may run off the UI thread. It clears the lookup
     * bookkeeping at once, then posts the dialog swap: the progress dialog (3) is removed, the
     * fields are filled and the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(item, info);
                    // A new lookup always opens the info dialog scrolled to the top; only a
                    // restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * First stage of the ringtone flow, used when the app may not write system settings. On OK the
     * system "modify system settings" screen opens with request code 50, and onActivityResult
     * resumes at the storage stage with the remembered request and position. Cancel, the negative
     * button or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermRequest = requestCode;
        pendingPermItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                request.setData(Uri.parse("package:com.mivorio.dev572857.app607068"));
                                startActivityForResult(request, 50);
                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermItem = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(android.content.DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                    }
                }
        );
    }

    /**
     * Second stage of the ringtone flow. Without storage permission it asks for it, showing a
     * rationale first when the platform suggests one, and the answer arrives in
     * onRequestPermissionsResult under the same request code. With permission already granted it
     * applies the sound at once.
     */
    private void handleStoragePermission(int requestCode, int position) {
        pendingPermRequest = requestCode;
        pendingPermItem = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(android.content.DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermRequest is passed as the request code; it equals
                                    // requestCode, which was stored on entry.
                                    ActivityCompat.requestPermissions(Audio143966.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermRequest);
                                    break;

                                default:
                                    pendingPermRequest = -1;
                                    pendingPermItem = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(android.content.DialogInterface dialog) {
                            pendingPermRequest = -1;
                            pendingPermItem = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4).
            switch (requestCode) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }

            // Nothing is left waiting, so the pending pair is cleared.
            pendingPermRequest = -1;
            pendingPermItem = -1;
        }
    }

    private static String buildEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callback for live-stream status lookups. Success and failure both end in showTrackInfo, and
     * failure passes the empty info, so the dialog still opens with just the stream title and
     * description.
     */
    static class TrackLoadCallback implements MetadataTask.Listener<ShoutcastInfo> {
        private Audio143966 activity;
        private AudioItem item;

        TrackLoadCallback(Audio143966 act, AudioItem item) {
            this.activity = act;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
            activity.showTrackInfo(item, shoutcastInfo);
        }

        public final void onInfoFailed(AudioItem failedItem) {
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Posted to the UI thread when a lookup fails: closes the progress dialog and tells the user
     * the item could not be read.
     */
    static class ResetDialogRunnable implements Runnable {
        private Audio143966 activity;
        private AudioItem item;

        ResetDialogRunnable(Audio143966 act, AudioItem item) {
            this.activity = act;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback for file and asset metadata lookups. A null result is treated as a failure, so the
     * dialog never opens with empty fields.
     */
    static class TrackInfoCallback implements MetadataTask.Listener<TrackInfo> {
        private Audio143966 activity;
        private AudioItem item;

        TrackInfoCallback(Audio143966 act, AudioItem item) {
            this.activity = act;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            if (info == null) { onInfoFailed(item); return; }
            // The task reference is cleared before posting, so a late progress-dialog cancel finds
            // no task and does nothing.
            activity.metadataTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(3);

                        activity.trackInfoTitle = info.title;
                        activity.trackInfoAlbum = info.album;
                        activity.trackInfoArtist = info.artist;
                        activity.trackInfoYear = info.year;
                        // The stream status section is emptied so onPrepareDialog hides it for
                        // ordinary files.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }

        /**
         * Failure clears the lookup state and posts the shared error runnable, which removes the
         * progress dialog and shows a toast.
         */
        public final void onInfoFailed(AudioItem failedItem) {
            activity.metadataTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(new ResetDialogRunnable(activity, item));
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pendingItem, so the spinner does not
     * stay open with nothing to wait for.
     */
    static class TrackInfoErrorRunnable implements Runnable {
        private Audio143966 activity;

        TrackInfoErrorRunnable(Audio143966 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever of the three are non-empty, appends
        // the URI for remote items and falls back to the URI alone when there is no title. For
        // example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". The
        // result is wrapped in the listening_to string, or is "" when nothing was found.
        String text = "";

        if (item != null) {
            String trackName;
            if ((item.title != null) && (item.title.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackName = item.title + " (";
                    if (hasAlbum) {
                        trackName += trackAlbum;
                        if (hasArtist) {
                            trackName += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            trackName += trackArtist;
                            if (hasYear) {
                                trackName += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackName += trackYear;
                        }
                    }
                    trackName += ")";
                } else {
                    trackName = item.title;
                }

                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackName = item.uri;
                } else {
                    trackName = "";
                }
            }

            text = trackName;
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null value when lastBadHtml is null; false for null input or an exact
        // match.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Called from CacheSyncTask's background thread. It needs a bound cache service and a
        // non-empty name, and then checks whether the file exists at the path the service gives
        // for that name.
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private SharedPreferences getPrefs() {
        // Named preferences file that holds the repeat and shuffle modes (REPEAT_MODE,
        // PLAYLIST_MODE), unlike the list position, which goes to the activity's own
        // getPreferences file.
        return this.getSharedPreferences("com.mivorio.dev572857.app607068.AudioActivity", 0);
    }

    private void restoreListPosition() {
        // Scrolls to the index saveListPosition stored, or to 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1 (no fully visible row) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // Player state and current index are saved only when a playlist exists;
                    // commit() writes synchronously before onPause returns.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode savedRepeatMode() {
        // The default name OFF applies when nothing was saved. valueOf throws if the stored string
        // is not a RepeatMode name. The result is null only if no preferences object is available.
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            rm = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return rm;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            sm = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return sm;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // The saved preference wins. Only when it is null does the mode come from the playlist,
        // then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // Same fallback order as resolveShuffleMode: saved preference, playlist, service, then
        // OFF.
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Refreshes the shuffle and repeat indicators from the current modes
    private void updateModeIcons() {
        // Both icons take the resolved modes, so they agree with the saved preferences even before
        // any playlist exists.
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    private boolean isPlayingPlaylist() {
        // Central check for "the service is playing, or holds, this activity's playlist"; UI
        // updates, broadcasts and transport buttons are all gated on it.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 there is no runtime write-settings permission, so the answer is true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio. PHONE_TYPE_NONE hides the ringtone
        // entry and makes setAsSound refuse type 1.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // dismissal by back or outside touch goes to the cancel listener.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, onClickListener);
        dialog.setNegativeButton(android.R.string.cancel, onClickListener);
        dialog.setOnCancelListener(cancelListener);
        Dialog confirm = dialog.create();
        confirm.show();
    }

    private void showToast(String text) {
        // One Toast is created lazily and reused, so quick repeated mode toggles replace the
        // visible text instead of queuing several toasts.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int primaryColor) {
        // -1 asks for the text color of the toolbar theme. If that theme attribute does not
        // resolve, activeIconColor keeps its previous value.
        if (primaryColor == -1) {
            int rsrcTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (rsrcTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rsrcTheme));
                activeIconColor = primaryColor;
            }
        } else {
            activeIconColor = primaryColor;
        }

        // The inactive tint defaults to the active one and is dimmed through ThemeUtils only when
        // the toolbar theme resolves.
        inactiveIconColor = activeIconColor;
        int rsrcTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (rsrcTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, rsrcTheme),
                    activeIconColor);
        }

        // Transport buttons, title and time labels get the active tint. Shuffle and repeat start
        // with the inactive tint until updateShuffleIcon and updateRepeatIcon retint them for
        // their modes.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from resource arrays through the playlist manager. An empty
        // playlist carrying the name, expand mode, saved modes and this class's id is registered
        // first; the EXPAND intent then passes the array ids and asks for a save afterwards.
        // Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio143966_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio143966/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.playlistId = getClass().getName();
        Audio143966_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio143966_track_files);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio143966_track_titles);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio143966_track_descriptions);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio143966_track_types);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143966_playlist.json");
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Called when a dialog is being displayed to the user but is not yet
     * visible, to perform preparations that could affect what the dialog
     * contains, such as the message.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For dialog 2 the views are filled from the trackInfo fields: each section's heading,
        // divider and text are shown only when its value is non-empty and hidden with GONE
        // otherwise. For dialog 3 the metadata lookup starts here, because prepare runs each time
        // the dialog is shown, including when the framework re-shows it after recreation.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Skipped when no info is being shown or the layout has not been inflated by
            // onCreateDialog.
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows a "no title" placeholder instead of a blank
                // line.
                if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after the new text is laid out; the offset is
                    // 0 for a fresh lookup or the value saved in onSaveInstanceState.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            // The item is read once into a final local, so callbacks keep the right item even if
            // pendingItem changes later.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams query the server status only when hasNewHtml allows it; otherwise
                // the dialog opens at once with empty status.
                if (item.source.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        final TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Assets are opened through the asset manager, with the playlist folder
                    // prefixed when set. For example, folder "music" and URI "a.mp3" open
                    // "music/a.mp3". An open failure clears the lookup and posts the error
                    // runnable.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ResetDialogRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read by FileInfoTask straight from its URI.
                        final FileInfoTask task = new FileInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to look up, so the progress dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                // The view is inflated once per created dialog and kept in trackInfoView, because
                // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so the
                        // next showDialog(3) builds a fresh one; a lookup that already finished
                        // has cleared metadataTask and is left alone.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    private void stopBlinking() {
        // Besides stopping the ticks, the label is forced visible, since a tick may have left it
        // hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and reused afterwards with the new playlist
        // swapped in.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio143966);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without the service any autoplay request stays pending for onServiceConnected, which
        // applies the same rules.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack < 0) {
            if (!autoPlayPending) {
                return;
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.matches(servicePlaylist);

                // The first track plays only if the service is stopped, or paused on a different
                // playlist, so a paused session of this playlist is not restarted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }
        } else {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matches = playlist.matches(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrackAt(autoPlayTrack);
            }
            // An explicit track request is consumed here even when the rule above skipped playing
            // it.
            autoPlayTrack = -1;
        }

        autoPlayPending = false;
    }

    private void setAsSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and for type 1 a cellular radio. Each failure shows its own toast. On success
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
        // it reports back by broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isLiveStream()) {
                        if (hasCellularRadio() || (type != 1)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types 1, 2 and 4 are accepted; any other value throws.
        // The callers in this class pass only those three.
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return label;
    }

    private void showRefreshAction() {
        // If the menu is not built yet, the request is remembered in progressWhenReady and
        // onCreateOptionsMenu calls this again once the item exists.
        progressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so later comparisons and saved
        // state still reflect it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        // Sets our playlist's index first, then takes the item from the adapter; a position the
        // adapter cannot resolve ends the call with no playback. recyclerView must already exist,
        // which onCreate guarantees.
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service receives our playlist before the play intent, so the TRACK_INDEX extra
            // refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes updatePlaybackUi treat the title as stale and load the
            // service's now-playing text.
            titleView = null;

            // If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up fresh each time because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Not on this playlist: the controls reset to an idle "no track" state and the list is
            // redrawn so no row looks active.
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set before the progress, so a position beyond the old maximum
                    // is not clamped.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when the title is unknown or
                    // still "no track", so error text from the service stays visible.
                    if ((titleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the progressUpdater polling loop, which stops itself once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call. Only user drags seek, and only
                // while the service holds this playlist, but the label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the seekbar text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean stopped;

        // Pause is shown only while the service plays this playlist; in every other case the play
        // button is shown, so exactly one of the two is visible when both exist.
        if (playing && isPlayingPlaylist()) {
            stopped = false;
        } else {
            stopped = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (stopped) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (stopped) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.
     *
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     *
     * @param menu		 The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     *		 if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept
        // only for playlists that can be refreshed, and a progress request recorded before the
        // menu existed is replayed now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio entries follow resolveShuffleMode and resolveRepeatMode, so the menu
        // agrees with the icons and saved preferences each time it opens.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS have their own entries; OFF and any other value check
                // the "off" entry.
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     *		 proceed, true to consume it here.
     *
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries handled here set consume to true. The shuffle entries leave it false, so
        // super.onOptionsItemSelected sees them as well.
        boolean consume = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt playlist can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                consume = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when there is a playlist; otherwise they
                // fall through to super.
                consume = (this.playlist != null);
                if (consume) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                consume = (this.playlist != null);
                if (consume) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                consume = (this.playlist != null);
                if (consume) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                consume = true;
                break;

            case R.id.share: {
                String text = "";

                // The share text prefers the service's now-playing text (unless it is "no track")
                // plus the URI of a remote current item. Next comes the playlist's current item
                // through buildNowPlayingText, and last "listening to" with the app's title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean linked = (currentItem != null) && currentItem.isRemote();
                    if (linked) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
                }

                // Create an intent to share your content
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                consume = true;
                break;
            }
        }

        if (!consume) {
            consume = super.onOptionsItemSelected(item);
        }

        return consume;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Applied to the service and the playlist, shown on the icon, then saved under REPEAT_MODE
        // so resolveRepeatMode returns it from now on; a non-empty message is toasted.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            Drawable drawable;

            // ONE_TRACK uses its own drawable and OFF the plain one; the final tint is inactive
            // for OFF and active for the other modes.
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    color = activeIconColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    color = inactiveIconColor;
                    break;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Turning shuffle on reorders our playlist immediately; turning it off only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when sharesOrderWith reports
                // it does not follow our playlist's order.
                boolean matches = (playlist != null) && servicePlaylist.sharesOrderWith(playlist);
                if (!matches) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved under PLAYLIST_MODE, which resolveShuffleMode reads first.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;

            // SHUFFLE keeps whatever drawable is set and only changes the tint to active.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The control bar is inflated from its stub before any control lookups; a failed inflation
        // hides the stub.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143966_activity_title);

        // Initialize some controls and references
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist here; playTrackAt, updatePlaybackUi and the receivers use it
        // without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = DefaultTitles.getDefaultId(this);
        }

        // restoredInfo ends up true only when a pending metadata lookup was saved; together with
        // showingTrackInfo it decides the max age passed to loadPlaylist below.
        boolean restoredInfo = (savedInstanceState != null);
        if (restoredInfo) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Retrieve parameters from the intent
        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; refreshPlaylistView or onServiceConnected plays it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load or build the playlist unless the playlist manager is already working on it
        if (Audio143966_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio143966_track_types,
                        R.array.Audio143966_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio143966_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143966_track_types,
                    R.array.Audio143966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The normal case allows a cached playlist up to one day old; restoring track info
                // passes 0 instead.
                long milliseconds = (!showingTrackInfo && !restoredInfo)
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                loadPlaylist(milliseconds);
            } else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays with the saved modes, and shown immediately with no service round trip.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio143966/playlist_6";
                pb = pb.addTracks(this, R.array.Audio143966_track_files, R.array.Audio143966_track_titles,
                        R.array.Audio143966_track_descriptions, R.array.Audio143966_track_types);
                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pb.shuffleMode = resolveShuffleMode();
                pb.repeatMode = resolveRepeatMode();
                pb.playlistId = getClass().getName();
                playlist = pb.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Start with theme-derived colors; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callbacks do not try to show dialogs for a
        // destroyed activity; the blinker is stopped for the same reason.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143966_activity_title);
    }

    /**
     * Set the content view resource for this activity.
     */
    @Override
    protected void setContentView() {
        // Supplies the layout the base class installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If writing settings is
        // now allowed and a request is still pending, the flow continues at the storage stage;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermItem != -1) {
                    handleStoragePermission(pendingPermRequest, pendingPermItem);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same mapping as handleStoragePermission: 1, 2, 3 become sound types 1, 2, 4. Empty
        // results (an interrupted request) or a denial do nothing, and the pending pair is cleared
        // in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is refreshed from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with a START intent unless a bind is already bound or in
        // progress. The cache service is bound every time, matching the unconditional unbind in
        // onStop.
        if (!this.serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev572857.app607068.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Reflects whatever the service reported while the activity was stopped; the real state
        // follows once onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup still in progress is saved, so onCreate can tell a pending lookup from a
        // finished one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the previous
        // value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives both recreation and process
        // death.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding one,
        // which would overwrite the same file.
        if ((playlistExpandable) && !Audio143966_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, so it stops soon after the cache service is
        // released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed on restart: after an expansion the resources
        // are expanded again, and after a save the file is reloaded with a one-day age limit.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus plStatus = Audio143966_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not change these controls.
            boolean matches = isPlayingPlaylist();

            if (!matches) {
                return;
            }

            if ("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the new title and the pause button with time reset; Stopped
                // resets everything; Playing does a full refresh, which restarts the progress
                // loop; Paused shows play and starts blinking.
                switch (state) {
                    case Preparing:
                        if (Audio143966.this.audioService != null) {
                            Audio143966.this.setTitleText(Audio143966.this.audioService.getNowPlayingText());
                        }
                        Audio143966.this.updatePlayPauseButtons(true);
                        Audio143966.this.stopBlinking();
                        if (Audio143966.this.seekBar != null) {
                            Audio143966.this.seekBar.setProgress(0);
                        }
                        Audio143966.this.setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        Audio143966.this.resetSeekBar();
                        Audio143966.this.updatePlayPauseButtons(false);
                        Audio143966.this.stopBlinking();
                        // On stop the title is cleared, unless it already reads "no track".
                        if ((Audio143966.this.statusText != null)
                                && !Audio143966.this.statusText.equals(Audio143966.this.getString(R.string.no_track))) {
                            Audio143966.this.setTitleText("");
                        }
                        break;

                    case Playing:
                        Audio143966.this.updatePlaybackUi();
                        Audio143966.this.updatePlayPauseButtons(true);
                        Audio143966.this.stopBlinking();
                        break;

                    case Paused:
                        Audio143966.this.updatePlayPauseButtons(false);
                        Audio143966.this.startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow playback.
                RecyclerView.Adapter adapter = Audio143966.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar
                if (Audio143966.this.seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev572857.app607068.extra.SEEK_POSITION", 0);
                    Audio143966.this.seekBar.setProgress(value);
                    Audio143966.this.setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Otherwise the text is blanked when the service is
                // stopped and the title is not "no track", which keeps a stopped screen from
                // showing a stale track.
                if ((nowPlaying == null) || nowPlaying.length() == 0) {
                    nowPlaying = Audio143966.this.getString(R.string.no_track);
                } else if (Audio143966.this.audioService != null) {
                    AudioService.PlaybackState state = Audio143966.this.audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped)
                            && (Audio143966.this.statusText != null)
                            && !Audio143966.this.statusText.equals(Audio143966.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                Audio143966.this.setTitleText(nowPlaying);
            } else if ("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev572857.app607068.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio143966.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service should take the new
                // playlist if it has none or holds the old one.
                boolean matches = (Audio143966.this.audioService != null)
                        && ((Audio143966.this.audioService.getPlaylist() == null)
                        || Audio143966.this.audioService.getPlaylist().matches(Audio143966.this.playlist));

                Playlist.RepeatMode repeatMode = Audio143966.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio143966.this.resolveShuffleMode();
                Playlist loadedPlaylist = Audio143966_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The freshly loaded playlist takes the saved repeat and shuffle modes instead
                    // of those stored in the file.
                    Audio143966.this.playlist = loadedPlaylist;
                    Audio143966.this.playlist.repeatMode = repeatMode;
                    Audio143966.this.playlist.shuffleMode = shuffleMode;
                    // The service's current track and player state are merged in before the list
                    // is drawn, so the right row is marked from the start.
                    Audio143966.this.mergeServicePlaylist(Audio143966.this.playlist);
                    Audio143966.this.refreshPlaylistView();
                    Audio143966.this.updateModeIcons();
                    // The merged playlist is written back through the manager.
                    Audio143966.this.savePlaylist();

                    if (matches) {
                        Audio143966.this.audioService.setPlaylist(Audio143966.this.playlist);
                        Audio143966.this.audioService.startIndex = 0;
                    }

                    Audio143966.this.updatePlaybackUi();
                    // A session paused on this playlist gets its blinking label back.
                    if ((Audio143966.this.audioService != null) && Audio143966.this.isPlayingPlaylist()
                            && Audio143966.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio143966.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handling as a load, except the expanded result is not saved here, since the
                // EXPAND request already asked the manager to save it.
                boolean matches = (Audio143966.this.audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(Audio143966.this.playlist));

                Playlist.RepeatMode repeatMode = Audio143966.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio143966.this.resolveShuffleMode();
                Playlist loadedPlaylist = Audio143966_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio143966.this.playlist = loadedPlaylist;
                    Audio143966.this.playlist.repeatMode = repeatMode;
                    Audio143966.this.playlist.shuffleMode = shuffleMode;
                    Audio143966.this.mergeServicePlaylist(Audio143966.this.playlist);
                    Audio143966.this.refreshPlaylistView();
                    Audio143966.this.updateModeIcons();

                    if (matches) {
                        Audio143966.this.audioService.setPlaylist(Audio143966.this.playlist);
                        Audio143966.this.audioService.startIndex = 0;
                    }
                }

                // Refresh progress is hidden whether or not a playlist came back.
                Audio143966.this.hideRefreshAction();
            } else if ("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS");
                // Only an expansion error needs action: it stops the refresh progress. Other
                // statuses are ignored.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio143966.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        Audio143966.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // If the position refers to an actual item, show the context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6 /*Track info*/, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a cellular radio.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1 /*Ringtone*/, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2 /*Notification sound*/, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3 /*Alarm sound*/, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4 /*Share*/, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();

        // Item id -1 is not a row position, so it goes to the base class.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int menuGroupIndex = menuItem.getGroupId();
        switch (menuGroupIndex) {
            // showDialog(3) opens the progress dialog; the lookup itself starts in onPrepareDialog
            // from pendingItem.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Sound entries check write-settings access first: with it they go straight to
                    // the storage-permission stage, and without it the settings screen is
                    // requested first.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            // The shared text is built from the chosen row's item, falling back to
                            // the app title when the item gives no text.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
                            }

                            // Create an intent to share your content
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Launch the request
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: // Download and play when ready
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        // The play command is wrapped in a PendingIntent for the cache service to
                        // hold, with an AUTOPLAY flag when sent by intent. Each PendingIntent gets
                        // a request code from IdGenerator, so a new one does not replace an
                        // earlier one with matching intents. A second PendingIntent carries a load
                        // request for the playlist file.
                        int eventHandle = IdGenerator.next();
                        final Playlist playbackPlaylist = playlist;
                        final String trackTitle = item.title;

                        final Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                        if (playbackPlaylist != null) {
                            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_ID",
                                    playbackPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio143966_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev572857.app607068.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Audio143966_PlaylistManager.createLoadIntent(this,
                                "Audio143966_playlist.json");
                        intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(this, eventHandle,
                                intent, 0);

                        if (resultIntent != null) {
                            // If the cache service is bound it is called directly; otherwise the
                            // same download is started through a DOWNLOAD intent with the autoplay
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true,
                                        resultIntent);
                            } else {
                                Context appContext = this.getApplicationContext();
                                final Intent silentIntent = new Intent(
                                        "com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD",
                                        null, appContext, AudioCacheService.class);
                                silentIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", item.uri);
                                silentIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", true);
                                silentIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT",
                                        resultIntent);
                                startService(silentIntent);
                            }

                            Audio143966.buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    // Plain download: only downloadable, non-live items, with a service intent
                    // without autoplay when the cache service is not bound.
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Context appContext = this.getApplicationContext();
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD",
                                    null, appContext, AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                this.playTrackAt(menuItemIndex);

                Audio143966.buildEventName();
                this.getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Restart from the beginning
                if (playlist != null && audioService != null) {
                    boolean changed = false;
                    // The current track is rewound to 0 and its cache priority reset. Any other
                    // row only has its cache priority reset, which needs the cache service, and
                    // the list is redrawn when either happened.
                    boolean matches = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);

                    if (matches) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getUri(menuItemIndex), 0);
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

            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // Deletion goes to the bound cache service, or through a DELETE intent
                        // when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        } else {
                            Context appContext = this.getApplicationContext();
                            final Intent removeIntent = new Intent(
                                    "com.mivorio.dev572857.app607068.AudioCache.action.DELETE",
                                    null, appContext, AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", item.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;

            // Groups this activity does not use go to the base class, and every handled group
            // returns true.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onClick(View control) {
        if (control == null) {
            return;
        }

        int controlId = control.getId();

        switch (controlId) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.play:
                if (audioService != null) {
                    // The service takes our playlist and plays its current index, which is 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio143966.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;

            case R.id.prev:
                // When the service is not on this playlist, previous and next only move our
                // playlist's current index and redraw the list; nothing starts playing.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE from the resolved mode and toasts the
                // result.
                if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = this.resolveRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from setCurrentPlaylist, so that call comes before the
        // SAVE intent; the PLAYLIST_SAVED answer needs no action.
        Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143966.PlaylistManager.action.SAVE", null,
                this, Audio143966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143966_playlist.json");
        Audio143966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Both receivers set the playlist field to newPlaylist before calling this, so the
        // equivalence test compares the service's playlist with the new one. When they are not
        // equivalent but match, the current index is recovered: the service playlist's index if it
        // still points at the playing item, else a lookup by item, then by URI. For example, index
        // 3 holding a different item falls back to indexOf, say 5, which becomes the new index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service has a playlist, and the service is
                // then handed the new playlist in every case.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A real swatch color paints the control bar background; the text color then tints the
        // controls, with -1 meaning the theme's color is derived again.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

}
