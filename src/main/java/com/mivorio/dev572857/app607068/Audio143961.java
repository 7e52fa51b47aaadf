/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks cached
 * copies of the tracks. onCreate decides whether the list is built directly from resource arrays
 * or loaded and expanded by the playlist manager service, whose results come back as local
 * broadcasts. onStart binds both services and registers the receivers, and onStop saves the list,
 * unbinds and unregisters in turn. The activity's playlist and the service's playlist are
 * reconciled whenever either side changes, and the seek bar, title and play/pause buttons show
 * live state only while the service plays a list that matches this one. Context menu actions open
 * a track-info dialog fed by background metadata tasks, share a track, or set it as a ringtone,
 * notification or alarm sound after a two-stage permission flow.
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter callbacks (row
 * taps and row context menus); refreshList passes this activity into the adapter for all of these
 * roles.
 */
public class Audio143961 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    // Context menu groups; the first three also serve as permission request codes
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_NOW = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_ANALYTICS_PLAY_NOW = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PLAYBACK_PAUSE = 16;
    private static final int CONTEXT_GROUP_PLAYBACK_STOP = 17;
    private static final int CONTEXT_GROUP_PLAYBACK_REWIND = 18;
    private static final int CONTEXT_GROUP_CACHE_DELETE = 19;

    /**
     * Action codes passed to handleStoragePermission and requestWriteSettingsPermission; they are
     * also the request codes given to requestPermissions, so onRequestPermissionsResult maps 1, 2
     * and 3 back to ringtone, notification and alarm.
     */
    private static final int CONTEXT_ROW_RINGTONE = 1;
    private static final int CONTEXT_ROW_NOTIFICATION = 2;
    private static final int CONTEXT_ROW_ALARM = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * loading dialog starts the metadata fetch and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Last text given to setTitleText; it is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
     * registers it again on each start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;

    /**
     * Values shown by the track-info dialog; they are filled by showTrackInfo or the file metadata
     * listener, written to the saved state, and read back in onCreate so the dialog reappears with
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the loading dialog is up; it is saved as a
     * Parcelable so the fetch can resume after recreation, and it is cleared once a result or
     * failure is handled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the loading dialog is cancelled or the activity is
     * destroyed; the listeners hand it back through getTask.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last stream whose metadata fetch failed; isNewHtml uses it to skip fetching the
     * same stream again until a later fetch succeeds and clears it. Declared volatile, so a write
     * from a metadata callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate fills it with DefaultTitles.getDefaultId; the share actions use it for the
     * fallback title.
     */
    int appNameResId = -1;
    /**
     * True when the playlist comes from the playlist manager service instead of being built
     * directly; it controls loading in onCreate and onRestart and saving in onStop, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once both the list and the service are ready;
     * onServiceConnected and refreshList each clear it when they act on it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * shows the refresh action as soon as the menu item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists only.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;
    private AudioServiceReceiver audioReceiver;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen; it may be replaced by the manager's list on load or
     * expansion, or by the service's matching instance on connect.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action code and track position kept while the user goes through a permission dialog or the
     * system settings screen; -1 in both means nothing is pending, and every outcome resets them
     * to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a second showToast replaces the text of the visible toast
     * instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Tints for the control icons; applyToolbarColors, called at the end of onCreate, replaces
     * these starting values from the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection; onStart
     * skips binding when either is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Alternates on each blinker tick so the current-time label toggles between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    private AudioService audioService;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread; metadata callbacks use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; whichever of
     * refreshList and onServiceConnected runs with both list and service ready acts on it once and
     * then resets it.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder is a ServiceBinder whose service reference is read with get(); the cast
            // assumes that reference holds an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Redraws the controls now that the service state can be queried; before the
            // connection, updateSeekBar shows the no-track state.
            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists: a service with no or an empty list is given this one, and a
            // service already holding a matching list keeps its instance, which the activity and
            // adapter then adopt so its current index and state carry over.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio143961.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio143961.this.playlist.matches(playlist)) {
                    Audio143961.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Pending autoplay is served here when the service connects after the list was
                // ready. An explicit track index wins over playing the first track. As in the
                // refresh, it never interrupts playback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !Audio143961.this.playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Cleared even when nothing was played. For example, with autoPlayTrack 2 and
                    // the service paused on this same list, no play request is sent, but
                    // refreshList will not try again later.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The modes come from preferences when present, otherwise from the playlist or
            // service, so the icons match what the now-connected service will use.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag changes; audioService keeps its reference until onDestroy nulls it, so
            // code that checks audioService for null still sees it.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service selects and loads its data files and a CacheSyncTask is
     * started to reconcile cache states with the playlist; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.load("Audio143961_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            // Only the bound flag and cacheHandle are reset; audioCacheService keeps its
            // reference.
            cacheHandle = null;
        }
    };
    /**
     * The runnable toggles the current-time label through blinkState. The blinker is started when
     * playback pauses on this list and stopped through stopBlinking, which also makes the label
     * visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Ticks the seek bar and current-time label once per second: it reschedules itself with a 1000
     * ms delay only while the service reports playing, so pausing or stopping ends the loop until
     * updateSeekBar posts it again.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when no position is known; the label then reads "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item: the title, then the album, artist and year that are
     * non-empty, in brackets and comma-separated. For example, title "Song", empty album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". For remote items the URI is appended after
     * a space, and the whole string is wrapped in the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        String share = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean showAlbum = album != null && album.length() > 0;
            boolean showArtist = artist != null && artist.length() > 0;
            boolean showYear = year != null && year.length() > 0;
            share = item.title;
            // The brackets appear only when at least one of album, artist or year is non-empty, so
            // a bare title stays "Song".
            if (showAlbum || showArtist || showYear) {
                share += " (";
                if (showAlbum) {
                    share += album;
                    if (showArtist) {
                        share += ", " + artist;
                    }
                    if (showYear) {
                        share += ", " + year;
                    }
                } else if (showArtist) {
                    share += artist;
                    if (showYear) {
                        share += ", " + year;
                    }
                } else if (showYear) {
                    share += year;
                }
                share += ")";
            }
            if (item.isRemote()) {
                if (share.length() > 0) {
                    share += " ";
                }
                share += item.uri; // Add the shared file link
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            share = item.uri;
        }
        // An empty result is returned as "" instead of being formatted, so callers can check the
        // length and substitute the app title.
        return share.length() > 0 ? getString(R.string.listening_to, share) : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Write settings permission check result code
            // Code 50 comes back from the system write-settings screen opened by
            // requestWriteSettingsPermission. If the permission is now granted and both pending
            // values are still set, the storage permission step follows with the same action and
            // track.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Leaving the settings screen without granting drops the pending action, so a
                // later permission result cannot act on a stale track.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are reloaded on restart: an EXPANDED status expands again,
        // and a SAVED status reloads from the file, accepting a copy up to a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio143961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored on every pause so restoreScrollPosition can return the list to the same row when
        // it is filled again.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // This does not save while the manager is still saving or expanding, so a partial list is
        // not written over the file.
        if (playlistExpandable && !Audio143961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled with interruption so a sync still running does not post a redraw after the
        // services are unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds when a bind request is in flight as well as when it is connected, so a
        // connection that arrives late is not left bound.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound on every stop because onStart binds the cache service on every start without
        // checking cacheBound.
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
        // Cached views are dropped so setTitleText and updateSeekBar look them up again after the
        // next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Runs on every start: it binds the audio service with its START action and player type 0
     * unless a binding already exists, binds the cache service, registers the three local
     * receivers that onStop removed, and redraws the playback controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a change made in another screen takes effect when this one
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action rides on the bind intent; BIND_AUTO_CREATE creates the service if it is
        // not running, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev572857.app607068.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
            this.bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service; it ignores them while the service is playing a different
        // list.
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

        // The ringtone receiver listens for the set and error results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneSetFilter = new IntentFilter("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneSetFilter);
            }
        }

        // The playlist receiver gets the manager's loaded, not-loaded, saved, expanded and error
        // results; a load that finds no usable file leads to an expansion from there.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Called before the service connects, so on a fresh start this shows the disabled no-track
        // state until onServiceConnected redraws.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string, so
                    // the title row is never left blank.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field shows its heading, divider line and text only when the text is
                // non-empty; otherwise all three are GONE so no empty section remains. Artist,
                // album, year, stream info and description all follow this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // new text has been laid out; scrolling at once would use the old content
                        // height.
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
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            // Read into a final local so the listeners below refer to this item even after
            // pendingTrackItem is cleared or replaced.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query stream metadata; other items read tags from an asset or a
                // file.
                if (item.source.isLiveStream()) {
                    // Item is a streaming item
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.Listener<ShoutcastInfo> listener = new MetadataTask.Listener<ShoutcastInfo>() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                // A null result counts as a failure: the URI is remembered in
                                // lastBadHtml and the info dialog opens with only the item's own
                                // fields. A non-null result clears lastBadHtml first.
                                if (shoutcastInfo == null) { metadataFailed(); } else { metadataSuccess(); showTrackInfo(item, shoutcastInfo); }
                            }

                            public void progressChanged(final int progress) { }

                            public void metadataSuccess() {
                                lastBadHtml = null;
                            }

                            public void metadataFailed() {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public MetadataTask getTask() {
                                return pendingTask;
                            }
                        };
                        // The task is stored in pendingTask before execute so the loading dialog's
                        // cancel listener can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                MetadataTask.Listener<TrackInfo> listener = new MetadataTask.Listener<TrackInfo>() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // On failure the loading dialog is closed and no info dialog follows.
                        if (info == null) { metadataFailed(); return; }
                        String artist = info.artist, album = info.album;
                        // Called from the listener, so the loading dialog is removed and the
                        // pending state cleared before the main-thread update is posted.
                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // Metadata tags win over the playlist's own artist and album; title,
                            // year and description always come from the playlist item, and missing
                            // values become "" so the dialog hides those sections.
                            final String itemTitle = item.title != null ? item.title : "";
                            final String itemArtist = artist != null ? artist : (item.artist != null ? item.artist : "");
                            final String itemAlbum = album != null ? album : (item.album != null ? item.album : "");
                            final String itemYear = item.year != null ? item.year : "";
                            final String itemDescription = item.description != null ? item.description : "";
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoTitle = itemTitle;
                                    trackInfoAlbum = itemAlbum;
                                    trackInfoArtist = itemArtist;
                                    trackInfoYear = itemYear;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = itemDescription;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    public void progressChanged(final int progress) { }

                    public void metadataSuccess() { }

                    public void metadataFailed() {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                }
                            });
                        }
                    }

                    public MetadataTask getTask() {
                        return pendingTask;
                    }
                };
                // Asset items are opened from the APK's assets, under the playlist folder when one
                // is set; for example folder "music" and URI "a.mp3" open "music/a.mp3". Other
                // items are read through FileInfoTask by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // A missing asset ends the fetch: pending state is cleared and the loading
                        // dialog is closed, with no info dialog shown.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                }
                            });
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
            } else {
                // With no pending item, for example after the activity was recreated without one,
                // the loading dialog is simply closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows stream info for an item; it may be called from a task callback, so all dialog and
     * field work is posted to the main thread. It clears the pending fetch, closes the loading
     * dialog, fills the trackInfo fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // means no metadata; any other non-null object fills the status block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String description = "";
                        String newline = System.getProperty("line.separator");
                        // With a current song the title is the item title, a blank line, then the
                        // song; for example "Radio X" and "Tune" give "Radio X", an empty line,
                        // "Tune". With no song title only the item title shows.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline + info.getSongTitle()) : item.title;
                        // The stream info block is five lines joined by the platform line
                        // separator: online or offline status, current with unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        int status = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        description = getString(status) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those are blanked and their
                    // sections hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so a new dialog starts at the top instead of at a scroll offset left
                    // over from a previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI whose last metadata fetch failed; true otherwise, which
     * allows a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty file name, then checks that the file exists
     * at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves what onCreate needs to rebuild the screen: the item still loading, the failed stream,
     * whether the info dialog was open with its scroll offset and texts, and the refresh,
     * expandability and title state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the loading item lets onCreate restore it and load the playlist at once instead
        // of accepting a day-old copy.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the managed dialogs. The info dialog inflates a new view and keeps it in
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads for its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a dismissed dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, clears the pending item
                        // and removes the dialog, so it is rebuilt fresh the next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
     * than the given age; 0 forces a fresh load and DAY_IN_MILLIS accepts one up to a day old. The
     * result comes back as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.action.LOAD",
                null, this, Audio143961_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143961_playlist.json");
        intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task and drops the pending item so no callback opens a dialog
     * for a dead activity, stops the blinker, and releases the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    //
    // Creates the options menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Figure out whether or not to show the share menu
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share menu item
            menu.removeItem(R.id.share);
        }

        // Show refresh action if needed
        if (needRefreshAction) {
            // An expansion that began before the menu existed left progressWhenReady set, so the
            // refresh action is shown now that its item has been found.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else { // Remove refresh item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //
    // Handles item selections from the options menu
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Without a playlist, the repeat items are left to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row is saved before expanding so the reloaded list can return to it in
            // refreshList.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.share:
                String share = "";
                // While the service has a track, its now-playing text is shared unless it is the
                // no_track placeholder, followed by the URI for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (share.length() > 0) {
                                share = share + " ";
                            }
                            share = share + playingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildShareText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mnuShuffle = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mnuShuffle != null) {
                    mnuShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mnuRepeat = sub.findItem(id);
                if (mnuRepeat != null) {
                    mnuRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143961_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout instead of
            // giving it a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their click listener.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = DefaultTitles.getDefaultId(this);
        }

        // Restore state if needed
        boolean isRecreating = false;
        // isRecreating becomes true when the info dialog was open or a fetch was pending; either
        // case later forces a fresh playlist load.
        if (savedInstanceState != null) {
            isRecreating = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isRecreating;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isRecreating = isRecreating || (pendingTrackItem != null);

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

            // Restore the UI to the previous state that we saved in the bundle
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Reads the index of a track to start; it is played later, once both the list and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the manager is still loading or expanding, an expandable list is loaded through
        // the manager service, and a fixed list is built directly from the resource arrays.
        if (!Audio143961_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays. An expandable list
            // gets the refresh action and a load through the manager, which may then expand it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143961_track_types, R.array.Audio143961_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load right away when restoring track info, otherwise accept a saved playlist up to a day old
                long freshnessInterval = showingTrackInfo || isRecreating ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(freshnessInterval);
            } else {
                // build a new Playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed list is built at once with the saved shuffle and repeat modes and the
                // class name as its id, which is what matches() compares when service and activity
                // playlists are reconciled.
                builder.name = "Audio143961/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio143961_track_files, R.array.Audio143961_track_titles, R.array.Audio143961_track_descriptions, R.array.Audio143961_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is already loading or expanding, no new request is sent; on a
            // first launch only expandability is computed, and a running expansion shows the
            // refresh action.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio143961_track_types, R.array.Audio143961_track_files);
            }
            if (Audio143961_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Determine the current device screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means there is no swatch color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Starts a new expansion: an empty playlist with this screen's name, modes and id is set as
     * the manager's current list, the resource array ids and file name are sent with the EXPAND
     * action, and the manager is told to save afterwards. Results come back as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intentExpand = new Intent("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio143961_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio143961/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio143961_PlaylistManager.setCurrentPlaylist(builder.build());
        intentExpand.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143961_track_files);
        intentExpand.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143961_track_titles);
        intentExpand.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143961_track_descriptions);
        intentExpand.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143961_track_types);
        intentExpand.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143961_playlist.json");
        intentExpand.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpand);
        // Shows the refresh action now, or sets progressWhenReady so onCreateOptionsMenu shows it
        // once the menu exists.
        showRefreshAction();
    }

    //
    // Refreshes the list view
    //
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter dataAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143961);
            recyclerView.setAdapter(dataAdapter);
        } else {
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list; it
                // never interrupts playback or a pause on this same list.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file that holds the shuffle and repeat choices; the scroll and track
     * state use the activity's own preferences through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev572857.app607068.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored choice wins. The playlist, then the service, then OFF are used only when
     * loadRepeatPref returns null, which happens only when getPrefs returns null, because
     * getString has a default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With no stored value the default is OFF; a stored string that is not a RepeatMode
            // constant name makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // When no row is fully visible the layout manager returns -1, and that is saved as row
            // 0.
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
                        // The playlist's player state name and current index are stored next to
                        // the scroll row; these are written with commit, so the write finishes
                        // before returning.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, a playlist exists, and the service's playlist matches
     * it; the control updates and the audio receiver use this to ignore other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings permission, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports a phone only when TelephonyManager says the phone type is not NONE; without a
     * TelephonyManager it assumes a phone is present.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; entries whose id is -1 go straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The three sound actions first need the system write-settings permission; with
                // it, they go on to the storage permission step, and without it, the user is sent
                // to the settings screen first.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_ROW_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_ROW_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_ROW_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_ROW_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_ROW_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_ROW_ALARM, position);
                        }
                    }
                    break;
                // Opening the loading dialog is what starts the fetch: onPrepareDialog reads
                // pendingTrackItem and runs the matching metadata task.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            pendingTrackItem = theItem;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    break;
                // Shares the item's text, falling back to the app title when the item has neither
                // a title nor a URI; a missing item or playlist shows an error toast instead.
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                String share = buildShareText(sharedItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only downloadable items that are not live streams are downloaded. A bound cache
                // service is called directly; otherwise the cache service is started with a
                // DOWNLOAD request and AUTOPLAY false.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null && theItem.isDownloadable() && !theItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", theItem.uri);
                                intent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(theItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            audioCacheService.cancelDownload(theItem.uri);
                        }
                    }
                    break;
                // Play now builds a PLAY request for this position and this playlist as a
                // PendingIntent and hands it to the cache service along with the download of the
                // item.
                case CONTEXT_GROUP_PLAY_NOW:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null && theItem.isDownloadable() && !theItem.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents with equal intents and the same code would otherwise
                            // be the same object.
                            int actionRequestCode = IdGenerator.next();

                            String trackName = theItem.title;

                            Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_MANAGER_PREFIX", Audio143961_PlaylistManager.getActionPrefix());

                            if (trackName != null && !trackName.isEmpty()) {
                                intent.putExtra("com.mivorio.dev572857.app607068.extra.TITLE", trackName);
                            }
                            // The play request also carries a PendingIntent for the manager's load
                            // of the same playlist file.
                            Intent loadPlaylistIntent = Audio143961_PlaylistManager.newLoadIntent(this, "Audio143961_playlist.json");
                            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, actionRequestCode, intent, 0);
                            if (pending != null) {
                                // A bound cache service gets the pending play request directly;
                                // otherwise it is attached to a DOWNLOAD start request with
                                // AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(theItem.uri, false, true, pending);
                                } else {
                                    // Start the AudioCache service...
                                    Intent intentDownload = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intentDownload.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", theItem.uri);
                                    intentDownload.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", true);
                                    intentDownload.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT", pending);
                                    startService(intentDownload);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_ANALYTICS_PLAY_NOW:
                // Both groups play the row at once through playTrackAt.
                case CONTEXT_GROUP_PLAY:
                    playTrackAt(position);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                // Deletes the item's cached copy through the bound cache service, or through a
                // DELETE start request when it is not bound.
                case CONTEXT_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(theItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", theItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Pause and stop act only on the row that is current in the list the service is
                // playing; for any other row they do nothing.
                case CONTEXT_GROUP_PLAYBACK_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAYBACK_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                // Rewinding the playing row seeks to 0 and resets its cache priority; for any
                // other row only the priority is reset. In both cases the list is redrawn.
                case CONTEXT_GROUP_PLAYBACK_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isPlaying = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            int seekPosition = 0;
                            audioService.seekTo(seekPosition);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(position), seekPosition);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(position), 0);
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
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Starts SetRingtoneService for one track and sound type after checks in order: external
     * storage mounted, a playlist present, a valid index. Live streams and ringtones on devices
     * without a phone are refused with a toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem theItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (theItem != null) {
                    if (theItem.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder (asset items are stored
                        // under it) and the RingtoneManager type; its result comes back through
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM", theItem);
                        intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null or empty text shows nothing.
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
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The second argument carries the playlist position of the chosen track, not a RingtoneManager
     * type. It is stored in pendingTrackIndex, and setAsSound receives it as the item index.
     */
    private void handleStoragePermission(final int requestCode, final int playlistPosition) {
        // The pending action and track are stored before any dialog or system request, because the
        // permission result and the rationale dialog read them later instead of these parameters.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = playlistPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested once the user confirms
                showConfirmDialog(getString(R.string.file_save_permission_request),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE: {
                                       // Show system permission request
                                       ActivityCompat.requestPermissions(Audio143961.this,
                                               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                               pendingPermissionRequest);
                                       break;
                                   }
                                   case DialogInterface.BUTTON_NEGATIVE: {
                                       pendingPermissionRequest = -1;
                                       pendingTrackIndex = -1;
                                       break;
                                   }
                                   default: {
                                       pendingPermissionRequest = -1;
                                       pendingTrackIndex = -1;
                                       break;
                                   }
                               }
                           }
                       },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else { // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Result will be delivered to onRequestPermissionsResult
            }
        } else { // We have permission...
            // With storage permission granted, the action code picks the RingtoneManager type; the
            // pending values are then cleared since nothing waits for a result.
            switch (requestCode) {
                case CONTEXT_ROW_RINGTONE:
                    setAsSound(playlistPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_ROW_ALARM:
                    setAsSound(playlistPosition, RingtoneManager.TYPE_ALARM);
                    break;
                case CONTEXT_ROW_NOTIFICATION:
                    setAsSound(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the action and track, then asks the user to open the system write-settings screen
     * for this package; the screen returns through onActivityResult with code 50. Declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int action, final int playlistPosition) {
        pendingPermissionRequest = action;
        pendingTrackIndex = playlistPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package: URI opens the write-settings page for this app
                                // directly instead of the list of all apps.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev572857.app607068"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (CONTEXT_ROW_RINGTONE): {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (CONTEXT_ROW_NOTIFICATION): {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case (CONTEXT_ROW_ALARM): {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;

        playTrackAt(position);
        {
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the index current in the playlist, reads the row item from the adapter, and, when both
     * the item and the service exist, gives the service this playlist and sends a PLAY request for
     * that index. Needs recyclerView set, as it is after onCreate.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem theItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            theItem = adapter.getItem(index);
        }
        if (theItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            titleView = null;

            // When the service is not yet bound, the same PLAY intent is used to bind, and
            // onServiceConnected redraws the controls; otherwise they are redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the newly loaded list. When the service holds a different version of
        // the same list, the new list's current index is pointed at the track the service is on,
        // so playback position in the list is not lost. Callers have already set the activity's
        // playlist field to the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.verify();
                // A service list equivalent to the activity's list needs no remapping. A service
                // list that does not match the new one belongs to another screen and is left alone
                // by returning early.
                if (!audioServicePlaylist.isEquivalent(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // This is a different version of the same playlist
                    // Try to point this instance to the same track
                    int playlistTrack = audioServicePlaylist.getCurrentIndex();
                    // The service list's current index is kept when it still points at the playing
                    // item; otherwise the playing item is looked up in the new list, first as an
                    // item and then by URI. For example, if the service plays "b.mp3" and the new
                    // list has it at index 4, index 4 becomes current.
                    if (playlistTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playlistTrack), audioService.getCurrentItem())) {
                        AudioItem playbackTrack = audioService.getCurrentItem();
                        if (playbackTrack != null) {
                            playlistTrack = newPlaylist.indexOf(playbackTrack);
                            if (playlistTrack == -1) {
                                playlistTrack = newPlaylist.indexOf(playbackTrack.uri);
                            }
                        } else {
                            playlistTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistTrack)) {
                        newPlaylist.setCurrentIndex(playlistTrack);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager service's results. Loaded and expanded lists replace the activity's
     * playlist, keep the stored modes, are synced to the service and redrawn; a failed load starts
     * an expansion; and a finished or failed expansion hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // its list matches the old one, in which case the service is given the new
                // instance afterwards.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static current playlist, not from the
                // intent; a null there leaves the screen unchanged.
                Playlist savedPlaylist = Audio143961_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // When the service is paused on this list, the time label starts blinking
                    // again, since the redraw above does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file leads to rebuilding the list by expansion; its result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio143961_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager had no playlist to give, so the refresh action does
                // not stay shown.
                hideRefreshAction();
            } else if ("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws;
                    // only ERROR_EXPANDING changes the screen.
                    PlaylistStatus play = PlaylistStatus.valueOf(status);
                    switch (play) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            boolean handled = false;
            if ("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                handled = true;
            } else if ("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR".equals(action)) {
                handled = true;
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts; each broadcast is ignored while
     * the service plays a list that does not match this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls it and a stop
                        // can arrive before updateSeekBar runs again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless the title already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // While preparing, the now-playing text is shown and the pause button appears,
                    // so the user can act before playback starts; position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, since the adapter shows per-row playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only when the seek bar is
                // present.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev572857.app607068.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, which keeps a stopped player from
                // showing a track name.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTitleText(newText);
            } else if ("com.mivorio.dev572857.app607068.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && audioCacheService != null) {
                // Read once per run: cache storage use and downloading are allowed or not for the
                // whole pass.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // playing item, so isSameAs is false for every row.
                    AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingItem = track.isSameAs(playingItem);
                            if (audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry whose file is missing, or whose storage is not
                                // allowed, has its flag set to false. An unpinned DOWNLOADED entry
                                // gets the flag when its file is present, and otherwise goes back
                                // to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when downloads are allowed and
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is not the playing item of this list is set
                                // to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's state follows the service: PLAYING or STREAMING
                            // while it plays, PAUSED while paused. In any other service state the
                            // row is skipped and nothing is marked changed.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri, audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is checked: pinned entries with their
                    // file are skipped, and unpinned entries other than DOWNLOADED are skipped;
                    // every other available entry counts as changed.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; the list is redrawn only when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and starts at its current index,
                // or at 0 without a playlist, switching the service away from any other list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
                startService(intent);

                // track play
                {
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next move the playlist's own cursor when the service is on another
            // list, so the highlighted row changes without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now on.
            Playlist.ShuffleMode toMode;
            Playlist.ShuffleMode fromMode = getShuffleMode();
            if (fromMode == Playlist.ShuffleMode.SEQUENTIAL) {
                toMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(toMode, getString(R.string.audio_shuffle_is_on));
            } else {
                toMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(toMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode toMode;
            Playlist.RepeatMode fromMode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (fromMode) {
                case OFF:
                    toMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(toMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    toMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(toMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    toMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(toMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, updates the icon,
     * stores the choice under PLAYLIST_MODE, and shows the message when one is given. Turning
     * shuffle on reshuffles this playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist theAudioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (theAudioServicePlaylist != null) {
            theAudioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when sharesOrderWith says it does
                // not share its order with this playlist.
                boolean isPlayingTheCurrentPlaylist = playlist != null && theAudioServicePlaylist.sharesOrderWith(playlist);
                if (!isPlayingTheCurrentPlaylist) {
                    theAudioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The choice is stored, so getShuffleMode returns it from then on, before any playlist or
        // service value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE tints it with the active
     * color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores it under
     * REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. Only OFF
     * is tinted with the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the seek bar up again and redraws the playback controls. With the service on this list
     * it shows duration, position, title and buttons, starts the one-second ticker while playing,
     * and enables dragging; otherwise everything is reset to the disabled no-track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Dragging and live progress are enabled only while the service plays a matching list.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration in milliseconds, the same unit as
                    // getPosition, so progress maps straight onto the position.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached, no
                    // title was set, or it reads no_track; otherwise the text from broadcasts is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int durationMilliseconds = audioService.getDuration();
                    setTotalTimeText(durationMilliseconds != -1 ? TimeFormatter.format(durationMilliseconds) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; seeks come only from user drags, and they
                // go to the service only while it still plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText( "0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise; playing counts only for a list that matches
     * this one, so another screen's playback leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the text in statusText even when no title view is found, so the saved state and the
     * stopped-state checks still see it.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the time label up once and keeps it, which lets the blinker and stopBlinking use the
     * same view.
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

    /**
     * Hands the playlist to the manager through its static current playlist and sends SAVE with
     * the file name; the manager reads the list from there.
     */
    private void savePlaylist() {
        Intent intentSave = new Intent("com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.action.SAVE", null, this, Audio143961_PlaylistManager.class);
        intentSave.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143961_playlist.json");
        Audio143961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentSave);
    }

    /**
     * With the refresh menu item known, its action view is expanded now; otherwise
     * progressWhenReady makes onCreateOptionsMenu do it when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and always clears the deferred request so a
     * later menu build does not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds "audio_event" from the lowercased "Audio" and the "event" suffix.
     */
    private static String getEventAction() {
        String action = "Audio";
        return action.toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143961_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Acts only when the time label has been looked up; it stops the blinker and leaves the label
     * visible, whatever blinkState last set.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Picks the active color from the given foreground color, or from the toolbar theme's text
     * color when it is -1, then derives the inactive color from the theme. It tints the buttons
     * and labels active, and the shuffle and repeat indicators inactive until their update methods
     * set their mode color.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int paletteThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (paletteThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, paletteThemeId));
                foregroundColor = activeColor;
            }
        } else {
            activeColor = foregroundColor;
        }
        // The inactive color starts equal to the active one and is replaced only when the toolbar
        // theme attribute resolves to a resource; otherwise both are the same.
        inactiveColor = activeColor;
        int paletteThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (paletteThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, paletteThemeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }
}
