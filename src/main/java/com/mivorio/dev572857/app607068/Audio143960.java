/*
 * Shows a list of audio tracks and player controls, drives playback through a bound AudioService,
 * and keeps per-track cache state in step through a bound AudioCacheService. The playlist is
 * either built directly from the Audio143960 resource arrays or, when those arrays are expandable,
 * loaded or expanded by the Audio143960_PlaylistManager service, which reports back through local
 * broadcasts. The playlist field is the shared state: the service connection, the broadcast
 * receivers, the controls and the cache sync task all compare it with the service's playlist, and
 * only act on the service when the two match. Services are bound and receivers are registered in
 * onStart, then released in onStop. Shuffle and repeat modes are saved in shared preferences. Each
 * track's context menu offers ringtone, notification or alarm sound, sharing, track info and cache
 * actions, and setting a sound goes through write-settings and storage permission steps first.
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
 * Audio Activity
 */
public class Audio143960 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean verbose = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable passes it this
     * activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from DefaultTitles.getDefaultId, and the share
     * actions use it for their fallback text when a track gives no text of its own.
     */
    int appNameResId = -1;
    /**
     * The context-menu request code (1, 2 or 3) and playlist index wait here while a permission
     * dialog or the write-settings screen is open. Both are -1 when nothing is pending, and every
     * outcome of those dialogs resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Set in onToolbarSwatchReady from a toolbar background color that is not -1, then applied as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and then reused by showToast, so each mode change updates
     * the text of that toast and shows it again.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same value. applyToolbarColors, called at the end of onCreate and
     * again when the toolbar swatch is ready, replaces them. activeColor tints the transport
     * buttons and the texts, and inactiveColor tints shuffle or repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarted is set as soon as a
     * bind has been requested. onStart binds only when both are false, and onStop unbinds when
     * either one is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     * Nothing in this class changes them from true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;
    /**
     * Holds the visibility that the next blink tick applies to the current-time label. The tick
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. It decides whether
     * onCreate loads or builds the playlist, whether onRestart reloads it and whether onStop saves
     * it, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or adapter refresh plays track 0 if the service is
     * stopped, or is paused on another playlist. Both paths reset it to false.
     */
    private boolean resumePending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that startRefreshAnimation ran before the refresh menu item existed, so
     * onCreateOptionsMenu can start the animation once the item is found.
     */
    private boolean progressPending;

    /**
     * Both references come from ServiceBinder in the connection callbacks and stay null until
     * then. Every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The last text given to setTrackTitle, kept even if the title view is missing. It is compared
     * with the no_track string to decide whether a new title may replace it, and it is restored in
     * onCreate.
     */
    private String statusText;

    /**
     * Created with the activity, on its main looper. Lookup callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * These views are found lazily by their setters. playTrack and onStop set trackTitleView and
     * seekBar back to null to force a fresh lookup.
     */
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * The AutoPlayTrack extra from the launching intent, or -1. The first service connection or
     * adapter refresh that sees it plays it, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop. This keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private boolean cacheServiceBound;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    /**
     * A new task starts on each cache-service connection. onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * The toolbar refresh item, or null when the menu has not been built yet or the item was
     * removed. The animation helpers check it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * The view inflated for the track-info dialog (id 2). The scroll view inside it supplies
     * trackInfoScrollY when the state is saved.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields fill the track-info dialog in onPrepareDialog. They go into the saved
     * state, so an open dialog comes back with the same text and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo = false;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and a restored non-null
     * value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataTask lookupTask;
    /**
     * The URI of the last live stream whose lookup returned null or the empty info. isNewTrackHtml
     * uses it to skip asking that stream again. It is volatile so a write from a lookup listener
     * is seen on the main thread, whatever thread that listener runs on.
     */
    volatile String lastBadHtml;

    /**
     * Reconciles this screen's playlist with the service's playlist once the playback service
     * connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service by reference, and get() can give null, so later steps
            // check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            // The UI refreshes first, so it reflects the service as it was found, before any
            // playlist hand-over.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service has no playlist or an empty one, it takes this screen's playlist
            // without auto-play. When its playlist matches this one, this screen adopts the
            // service's instance, so the current index and player state are shared, and the
            // adapter shows that instance. When the service holds another playlist, it is left
            // alone.
            if (Audio143960.this.playlist != null && Audio143960.this.audioService != null) {
                Playlist servicePlaylist = Audio143960.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio143960.this.audioService.setPlaylist(Audio143960.this.playlist);
                    Audio143960.this.audioService.startIndex = 0;
                    Audio143960.this.audioService.setAutoPlay(false);
                } else if (Audio143960.this.playlist.matches(servicePlaylist)) {
                    Audio143960.this.playlist = servicePlaylist;
                    Audio143960.this.audioService.startIndex = 0;
                    Audio143960.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play track from the launching intent takes priority over a
                // pending resume. Both are cleared here so they fire only once. As in the refresh,
                // auto-play never interrupts playback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !Audio143960.this.playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // Runs last, because the shuffle and repeat fallbacks can read from the playlist or
            // the service set above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // select and load run on the service before the sync task starts, so the task sees the
            // service after both calls. The task holds this activity to read its playlist and
            // services.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheServiceBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.load("Audio143960_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio143960.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The cache handle is dropped along with the connection so it is not used after the
            // service is gone.
            cacheHandle = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the current-time label has been found. Starting from blinkVisible
            // false, the first tick hides the label and sets the flag to true, and the second tick
            // shows it again, so ticks alternate.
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
     * Copies the service position into the seek bar and the current-time label. It reposts itself
     * every 1000 ms only while the service reports playing, so it stops on its own after pause or
     * stop. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int playbackPosition = audioService.getPosition();
                // -1 means the service has no position. The seek bar clamps -1 to its minimum, and
                // the label shows 0:00.
                if (playbackPosition != -1) {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTimeText(TimeFormatter.format(playbackPosition));
                } else {
                    seekBar.setProgress(playbackPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Updates the controls from playback-service broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so playback of another playlist leaves this
     * screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message;
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant. valueOf throws
                    // for any other string or for null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is loading. The title comes from the service, the pause
                        // button shows, blinking stops and progress starts again at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The title is cleared unless it already shows the no_track text, so a
                        // stopped player shows either that placeholder or nothing.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // A full refresh reads the duration and position and restarts the
                        // once-per-second progress updates.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so each row can show the new playback
                    // state. recyclerView is set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing. The label uses the
                        // same value as the bar.
                        int position = intent.getIntExtra("com.mivorio.dev572857.app607068.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    message = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. While the service is stopped
                    // and the title shows real text, the title is blanked instead, matching the
                    // Stopped case.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                    setTrackTitle(message);
                } else if (!"com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev572857.app607068.broadcast.ERROR".equals(action)) {
                        message = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev572857.app607068.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the replies to LOAD and EXPAND requests sent to the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needsSync;
            String action = intent.getAction();
            if ("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no playlist or has one matching the
                // current one. Tracing: no service gives false, service playlist null gives true,
                // a matching playlist gives true, another playlist gives false.
                needsSync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // The modes are read before the playlist is replaced, so the loaded playlist keeps
                // the user's current shuffle and repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist lp = Audio143960_PlaylistManager.getCurrentPlaylist();
                if (lp != null) {
                    playlist = lp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A service already paused on this playlist gets the blinking time label
                    // straight away.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist, the list is built again from the resource arrays.
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, except that no save is sent, because expandPlaylist
                // already asks the manager to save after expanding. The refresh animation ends
                // whether or not a playlist came back.
                needsSync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lp = Audio143960_PlaylistManager.getCurrentPlaylist();
                if (lp != null) {
                    playlist = lp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if (!"com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability test is delegated to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout holds the music_controls stub, the seek bar, the time labels and the
        // recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143960_activity_title);
    }

    /**
     * Returns the saved mode. loadShuffleMode gives a value whenever getPrefs does, with
     * SEQUENTIAL when nothing is saved, so the playlist, service and SEQUENTIAL fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * Applies the mode to this screen's playlist and the service's playlist, shuffling each one
     * when the mode is SHUFFLE. The service playlist is shuffled only when there is no local
     * playlist or sharesOrderWith returns false for it. The mode is then shown on the indicator,
     * saved under PLAYLIST_MODE, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value at once. The
                // options menu passes a null message, so those changes show no toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same order as getShuffleMode: the REPEAT_MODE preference, which defaults to OFF,
     * normally decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * The service gets the mode through its setter, while the local playlist's field is set
     * directly. Then the indicator, the REPEAT_MODE preference and an optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Refreshes both indicators from the resolved modes. It is called after a playlist or service
     * change.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Starts SetRingtoneService for the item at the index. ringtoneType uses the RingtoneManager
     * values 1 (ringtone), 2 (notification) and 4 (alarm). Each failed precondition shows its own
     * toast and returns: storage not mounted, no playlist, invalid index, a live stream, or a
     * ringtone request while hasTelephony is false.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                // isValidIndex runs before getItem, so an out-of-range index reaches the error
                // toast and not getItem.
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        // The hasTelephony check applies only to type 1. Notification and alarm
                        // sounds skip it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the display name used in the error toasts. Each caller of setAsRingtone passes one of
     * the three RingtoneManager constants, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The list scroll position is
     * stored separately, in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev572857.app607068.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL is the default when nothing has been saved. valueOf throws if the stored string
     * is not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Scrolls the list back to the listIndex saved by saveListState, or to 0.
     */
    private void restoreListScroll() {
        int index = 0;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. It is -1 when no row is fully visible, so 0 is
            // stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's player state and current index are written next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again here because onStop sets it to null.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one. For example, with no service bound the result is false, so the controls show the
     * idle state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) ? false : true;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Without a service or
     * a matching playlist, everything resets to an idle 0:00 with the no_track title. Otherwise
     * the bar takes the track duration as its max and the current position. The seek listener is
     * installed again on each call.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                String durationText;
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view has
                // been found yet, no text is set, or the placeholder shows. playTrack sets the
                // view to null so that the new track's text is applied.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String time = "0:00";
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(time);
                // -1 means the duration is unknown, so the total label shows 0:00. Otherwise
                // TimeFormatter formats the duration.
                int duration = audioService.getDuration();
                durationText = "0:00";
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                }
                setTotalTimeText(durationText);
                // Progress polling starts only while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user act. The service seeks only when it is playing
                    // this playlist, but the label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Below that, writing settings needs no
        // runtime grant, so the answer is true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a fresh expansion of the track arrays. An empty playlist carrying the name, modes and
     * this class name as its id is stored as the manager's current playlist. The manager is then
     * asked to expand the four resource arrays and save the result to the JSON file. The answer
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143960_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio143960/playlist_1";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.playlistId = getClass().getName();
        Audio143960_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143960_track_files);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143960_track_titles);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143960_track_descriptions);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143960_track_types);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143960_playlist.json");
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a track-info lookup was still pending at the time of recreation. The
        // playlist load then skips its cached copy.
        boolean startWaiting = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio143960_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the inflated layout's own ids, so R.id.music_controls
            // still resolves in onToolbarSwatchReady.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler must exist in the layout, since its methods are called without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance, on the first onCreate.
        if (appNameResId == -1) {
            appNameResId = DefaultTitles.getDefaultId(this);
        }
        // Restores the fields written by onSaveInstanceState, and every key must match the one
        // written there. A restored status text is shown at once, before the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startWaiting = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing AutoPlayTrack extra leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        // When the manager is already loading or expanding, no new request is sent, and its
        // broadcast fills the list later, once onStart has registered the receiver. On a fresh
        // start the flags are still computed, and the refresh animation resumes if an expansion is
        // running.
        if (Audio143960_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio143960_track_types, R.array.Audio143960_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio143960_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143960_track_types, R.array.Audio143960_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded from its saved JSON when that copy is at most
                // one day old. While track info is showing or pending, the max age is 0, so the
                // saved copy is not accepted by age.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || startWaiting) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built here from the four resource arrays
                // and shown without involving the manager.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio143960/playlist_1";
                Playlist.PlaylistBuilder tracks = pb.addTracks(this, R.array.Audio143960_track_files, R.array.Audio143960_track_titles, R.array.Audio143960_track_descriptions, R.array.Audio143960_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad container is passed to AdManager.loadBanner.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter on first use, with this activity as both its click and its menu
     * listener. Later calls only swap the playlist into it. The saved scroll position is then
     * restored, and a pending auto-play track or resume runs here if the service is already bound,
     * mirroring the connection callback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143960));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean matchingPlaylist = playlist.matches(servicePlaylist);
                // Auto-play never interrupts playback. It runs only when the service is stopped,
                // or is paused on another playlist. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumePending) {
                    return;
                }
                servicePlaylist = audioService.getPlaylist();
                boolean matchingPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    /**
     * Asks the manager to read the JSON file when it is no older than the given age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.action.LOAD", null, this, Audio143960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143960_playlist.json");
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Only the file name travels in the intent. The playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.action.SAVE", null, this, Audio143960_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143960_playlist.json");
        Audio143960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service the new playlist while keeping its place in it. If the service has no
     * playlist, it simply takes the new one. If its playlist is equivalent to the current one,
     * only the player state is copied. If it is neither equivalent nor matching, the service is
     * left alone. Otherwise the current track is found again in the new playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.verify();
                if (!sp.isEquivalent(playlist)) {
                    if (!sp.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item being
                    // played. If not, the item is searched for in the new playlist, first as an
                    // item and then by URI. For example, if index 3 holds item A but B is playing
                    // and B sits at index 5 in the new playlist, the new current index is 5.
                    int index = sp.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                index = newPlaylist.indexOf(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a track that was not found, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Collapses the refresh item's action view, which ends the animation, and drops any pending
     * request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Before the menu exists, the request is only remembered in progressPending, and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    /**
     * Handles the control buttons. Play hands this screen's playlist to the service, replacing
     * whatever it held, and plays the current index (0 without a playlist). Pause and stop send
     * the matching service actions. Previous and next go through the service only when it plays
     * this playlist, and otherwise only move the list selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, and each step shows its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The label is forced visible because a blink may have left it hidden. Nothing happens until
     * the label has been found.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the current index and asks the service to play it. Nothing is sent if the adapter has
     * no item at that index or there is no service. If the service is unbound, it is bound with
     * BIND_AUTO_CREATE, and the UI refreshes on connect instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set even when no item is found and nothing is sent.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets refreshPlayerUi replace the title with the new
            // track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist; otherwise the
        // play button shows.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and tints it inactive. SHUFFLE keeps the current
     * icon and tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS shows the plain icon, both tinted with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Remembers the request and item, then offers to open the system write-settings screen. The
     * result returns through onActivityResult with request code 50. Negative, cancel or any other
     * outcome clears the pending request.
     */
    private void checkWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev572857.app607068"));
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * requestCode 1, 2 and 3 map to ringtone types 1, 2 and 4. If storage permission is already
     * granted, the ringtone is set immediately. Otherwise a rationale or the system prompt is
     * shown, and onRequestPermissionsResult finishes the request.
     */
    private void checkRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // With the permission already held, the sound is set at once and the pending request is
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending request code doubles as the permission request code, so
                            // onRequestPermissionsResult can map 1, 2 and 3 back to the ringtone
                            // type.
                            ActivityCompat.requestPermissions(Audio143960.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index, which
     * onContextItemSelected reads back. Track info is offered only for an existing item, and the
     * ringtone entry also needs hasTelephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 1 to 3 set a sound. When settings can be written, the storage-permission step follows
     * directly. Otherwise the write-settings screen comes first, and onActivityResult resumes the
     * chain. Group 4 shares the track's text, and group 6 opens the progress dialog, whose
     * preparation starts the info lookup. Groups 11 to 19 drive playback and the audio cache for
     * that index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = null;
        // The item id is the playlist index set in onCreateTrackContextMenu.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(1, index);
                        } else {
                            checkWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(2, index);
                        } else {
                            checkWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(3, index);
                        } else {
                            checkWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4:
                    if (allowShare) {
                        String message;
                        Intent share = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                message = buildNowPlayingText(item);
                                // buildNowPlayingText gives an empty string only for an item with
                                // neither title nor URI. The app's title is used instead.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // onPrepareDialog for dialog 3 reads pendingItem to start the lookup,
                            // so it must be set before showDialog.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                default:
                    Intent intent;
                    switch (menuItem.getGroupId()) {
                        case 11:
                            if (playlist != null) {
                                item = this.playlist.getItem(index);
                                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                    // A fresh request code from IdGenerator keeps this
                                    // PendingIntent apart from earlier ones. Otherwise the system
                                    // could treat it as equal to an existing one and reuse it.
                                    int requestCode = IdGenerator.next();
                                    Playlist savePlaylist = playlist;
                                    String title = item.title;
                                    // Download-then-play: the play intent for this index, playlist
                                    // id, manager prefix, optional title and a PendingIntent for
                                    // loading the playlist file is wrapped in a PendingIntent and
                                    // handed to the cache download, to be fired with autoplay.
                                    // When the cache service is not bound, the same request goes
                                    // out as a DOWNLOAD intent.
                                    intent = new Intent("com.mivorio.dev572857.app607068.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                                    if (savePlaylist != null) {
                                        intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_ID", savePlaylist.id);
                                    }
                                    intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_MANAGER_PREFIX", Audio143960_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev572857.app607068.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio143960_PlaylistManager.createLoadIntent(this, "Audio143960_playlist.json");
                                    intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (autoplayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            return true;
                        case 12:
                            if (playlist != null) {
                                item = playlist.getItem(index);
                                // Only downloadable items that are not live streams are queued.
                                // The bound service is called directly, or a DOWNLOAD intent
                                // without autoplay starts it.
                                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri);
                                    } else {
                                        intent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        case 13:
                            // Cancelling a download needs the bound cache service. Without it
                            // nothing happens.
                            if (playlist != null && audioCacheService != null) {
                                item = playlist.getItem(index);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrack(index);
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        case 16:
                            // Pause and stop act only when the chosen index is the current track
                            // of the playlist the service is playing.
                            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                            return true;
                        case 17:
                            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                            return true;
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean doRefresh = false;
                                // For the playing track, playback seeks back to 0. With the cache
                                // service bound, the item's priority is set to 0, whether or not
                                // it is playing. The list redraws only if one of these happened.
                                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemPriority(playlist.getUri(index), 0);
                                    }
                                    doRefresh = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemPriority(playlist.getUri(index), 0);
                                    doRefresh = true;
                                }
                                if (doRefresh) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        case 19:
                            if (playlist != null) {
                                item = playlist.getItem(index);
                                if (item != null) {
                                    // Deletes the cached copy, through the bound service or
                                    // through a DELETE intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.delete(item.uri);
                                    } else {
                                        intent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", item.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item always shows as an action with its own icon. The refresh item is kept
        // only when needRefreshAction is set, and a refresh started before the menu existed begins
        // animating now.
        if (showShareMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload also receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes before the menu
     * is shown. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode sm;
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                sm = getShuffleMode();
                int id;
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                modeItem = modeMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        String title;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position first lets the list return to it once the expanded
                // playlist is shown.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so after the mode changes, the
                // superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists. Otherwise the superclass
                // receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The share text comes from the service's track when it has one: "listening to" plus
            // the now-playing text, unless that is the placeholder, followed by the URI for a
            // remote item. Without a service track, the playlist's current item is used, and the
            // app title is the last fallback.
            case R.id.share:
                String nowPlaying = "";
                Intent share;
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote item appends a space and its URI. An item without a title
     * uses only its URI. The result goes through the listening_to string, and the result is empty
     * only when there was nothing to say.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    message = item.uri;
                }
            } else {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message = message + year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status from the manager
     * triggers a new expansion, SAVED reloads the file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio143960_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, in case it changed while stopped.
        playerMode = PodcastPreferences.getPlayerType(this);
        // The playback service is bound only once per start. serviceStarted blocks a second bind
        // before the connection arrives.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, since onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev572857.app607068.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev572857.app607068.Audio143960.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, this shows the idle state.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change. onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListScroll can return to it.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio143960_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also happens when only serviceStarted is set, because the bind was already
        // requested even if the connection has not arrived.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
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
        // Dropping the cached views makes the next onStart and refresh find them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing. Otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a request that now may write settings continues to the
        // storage-permission step. Without the grant, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The pending request is cleared whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        // A background color of -1 means none was found, and the controls keep their background.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * A text color of -1 takes the active color from the toolbar theme's text color. inactiveColor
     * is derived from the active color through that theme, or equals it when no theme is set. The
     * transport buttons and the labels get the active tint, and the shuffle and repeat indicators
     * start inactive.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int textThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeResId));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int textThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textThemeResId), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView =  (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Dialog 2 shows track info, and its OK button or cancel clears showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog. Cancelling it stops a running lookup and removes the
     * dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (lookupTask != null) {
                            lookupTask.cancel(true);
                            lookupTask = null;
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

    /**
     * For dialog 2, each section with an empty or missing value is hidden, with its heading and
     * divider, and the title falls back to track_has_no_title. For dialog 3, preparation starts
     * the lookup, so each showDialog(3) starts a new one.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        info.setText(getString(R.string.track_has_no_title));
                    } else {
                        info.setText(trackInfoTitle);
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll position is posted, so it applies after the dialog
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is queried for stream info unless its URI failed last time. In
                // that case the empty info is shown at once.
                if (item.source.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.Listener<ShoutcastInfo> streamListener = new MetadataTask.Listener<ShoutcastInfo>() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo info) {
                                // A null or empty result marks this stream's URI, so the next
                                // request for it skips the lookup.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        lookupTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                MetadataTask.Listener<TrackInfo> id3Listener = new MetadataTask.Listener<TrackInfo>() {
                    @Override
                    public final void onTrackInfo(final TrackInfo tags) {
                        // The lookup has finished, so its state is cleared here. The dialog work
                        // is posted through handler, and missing tags become empty strings.
                        lookupTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(id3Listener);
                    lookupTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3", and an empty or null folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is missing. The catch then clears the lookup and shows an
                        // unable-to-get-tags toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        lookupTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio143960.this, getString(R.string.audio_unable_to_get_tags, item.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are looked up by URI with
                // FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(id3Listener);
                lookupTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * With real stream info, the title shows the stream name, a blank line and the current song.
     * The stream section lists the online status, current and unique listeners, peak, max and
     * bitrate, one per line. Without info, only the item's title and description are shown.
     * Artist, album and year are always blank for streams.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String line = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = status + line + current + line + peak + line + max + line + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state, then swaps the progress dialog for the filled info dialog on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        lookupTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the stream whose last lookup failed. Everything else is looked
     * up.
     */
    private boolean isNewTrackHtml(String uri) {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount reports a different state, so it counts as
        // not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The superclass handles the delayed load, then the banner is requested again for the ad
        // container.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, the blinker is stopped and the service reference is
        // dropped.
        if (lookupTask != null) {
            lookupTask.cancel(true);
            lookupTask = null;
        }
        pendingItem = null;
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }

    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. Dismissing the dialog
        // another way goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reconciles the cache service's item states with the files on disk, the network rules and
     * current playback, off the main thread. The loop checks isCancelled between items. A true
     * result asks onPostExecute to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio143960 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needsUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {
                // These two NetworkState answers decide whether cached files may be used for
                // streaming and whether queued downloads may start.
                boolean allowStreamCaching = NetworkState.isCacheAllowed();
                boolean allowCacheQueueing = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so the current-item checks below work from that value.
                    boolean serviceMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A pinned item whose file is missing, or may not be used, is
                                // unpinned. An unpinned downloaded item is pinned when its file is
                                // usable, and otherwise reset to NONE.
                                if (ci.pinned) {
                                    if (!(allowStreamCaching && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreamCaching && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items start downloading only when queueing is allowed and
                                // the item is downloadable and not a live stream. An item marked
                                // PLAYING or STREAMING that is not the current track of this
                                // playlist becomes STOPPED.
                                if (allowCacheQueueing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceMatch || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // item is left unchanged.
                            if (serviceMatch && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the pinning pass runs, and no play states
                    // are set.
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.pinned) {
                                    if (allowStreamCaching && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowStreamCaching && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
