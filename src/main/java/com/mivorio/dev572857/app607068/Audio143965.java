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

public class Audio143965 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.OnTrackClickListener,
                    PlaylistAdapter.OnTrackMenuListener {

  /**
   * Id of the managed dialog that shows the metadata held in the track* fields; onPrepareDialog
   * fills it each time showDialog is called with this id.
   */
  static final int DIALOG_TRACK_INFO = 2;

  /**
   * Evaluates to 3, one above DIALOG_TRACK_INFO, so the two managed dialog ids never clash; this
   * progress dialog is shown while a metadata task runs, and its prepare step starts that task.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
  /**
   * Last swatch color passed to onToolbarSwatchReady, used as the background of the music controls
   * bar.
   */
  private int toolbarColor;
  /**
   * Copy of the text setTrackTitle last wrote; receivers compare it with the no_track string to
   * decide whether to replace or clear the title, and it is saved in instance state.
   */
  private String statusText;

  // Receivers
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Receiver fields are non-null only between registration in onStart and unregistration in
   * onStop; the null checks there keep each one from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set in onCreate; every receiver here is registered through this LocalBroadcastManager, so only
   * broadcasts sent inside the app's process reach them.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Handles the outcome of LOAD, EXPAND and SAVE requests sent to the playlist manager; the
   * playlist itself is read from the manager's static loaded-playlist slot, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced. True when the service exists and either has no
        // playlist or holds one that matches the local playlist. Examples: no service gives false;
        // service with a null playlist gives true; service with a non-matching playlist gives
        // false.
        boolean refreshingSamePlaylist = !(audioService == null ||
                audioService.getPlaylist() != null &&
                !audioService.getPlaylist().matches(playlist));

        // Get the loaded playlist that was sent to the PlaylistManagerService and set it
        // here, copying the user's current preferences for repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The modes were read above, before playlist is overwritten, because getRepeatMode and
        // getShuffleMode can fall back to the current playlist's own fields; a null result from
        // the manager leaves the screen unchanged.
        Playlist loadedPlaylist = Audio143965_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service is synced before refreshList, because refreshList compares against the
          // service's playlist when deciding whether to auto-play.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saving hands the playlist, now carrying the user's modes, back to the manager; the
          // PLAYLIST_SAVED answer needs no handling.
          savePlaylist();

          // syncServicePlaylist has already returned early when the service holds a different
          // playlist.
          // This forces the handoff whenever the lists match, and also when the service has none.
          if (refreshingSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Re-reads duration, position and title from the service now that the list it plays may
          // have changed.
          refreshPlaybackUi();

          // A paused player restarts the time-label blink, because refreshPlaybackUi does not
          // start it.
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved yet, so build the playlist from resources
        expandPlaylist();
      }
      else if ("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED except that nothing is saved here, since the EXPAND
        // request already asked the manager to save afterwards, and the playback UI is not
        // refreshed.
        boolean refreshingSamePlaylist = !(audioService == null ||
                audioService.getPlaylist() != null &&
                !audioService.getPlaylist().matches(playlist));

        // Get the loaded playlist that was sent to the PlaylistManagerService and set it
        // here, copying the user's current preferences for repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio143965_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (refreshingSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs even when no playlist came back, so the refresh spinner started by expandPlaylist
        // always stops once expansion reports in.
        hideRefreshButton();
      }
      else if ("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else if ("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must hold the exact name of a PlaylistStatus constant; Enum.valueOf
        // throws IllegalArgumentException for any other string.
        String code = intent.getStringExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS");

        if (code != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(code);
          switch (status) {
            case ERROR_EXPANDING:
              // Stop the refresh spinner
              hideRefreshButton();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered for the two outcomes of SetRingtoneService; neither outcome changes this screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      }
      else if ("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  /**
   * Updates the playback controls from service broadcasts, but only while the local playlist is
   * the one the service is playing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about a different playlist, for example one started from another screen, are
      // dropped so they cannot overwrite this screen's controls.
      if (!isPlaylistActive()) {
        return;
      }

      if ("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED".equals(action)) {

        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
        // NullPointerException when the extra is missing and IllegalArgumentException on an
        // unknown name.
        String savedState = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.STATE");
        intent.getIntExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(savedState);

        switch (state) {
          // Preparing shows the pause button at once and resets progress to 0:00 before the
          // track's duration is known.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;

          // On stop the title is blanked unless it already shows the no_track text, so that
          // placeholder stays visible.
          case Stopped:
            resetProgressUi();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // refreshPlaybackUi reads duration and position and schedules progressUpdater while the
          // service reports it is playing.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and starts the blinker that flips the current-time label.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          default:
            break;
        }

        // Rebinds every row so the per-track state shown by the adapter follows the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED".equals(action)) {
        // The position uses the same units as the seek bar's max, which refreshPlaybackUi sets
        // from the service's duration.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev572857.app607068.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      else if ("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.NOW_PLAYING_TEXT");

        // Empty or missing text becomes the no_track string. Non-empty text is replaced by "" when
        // the service is stopped and the title does not already show no_track; for example a
        // stopped player reporting "Song" shows an empty title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }

        setTrackTitle(text);
      }
      else if ("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      }
      else if ("com.mivorio.dev572857.app607068.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title as it was.
        String message = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Parent activity class names come from a string array resource rather than code.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared static checker, passing this activity and the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  /**
   * audio_main contains the ViewStub for the controls, the recycler and the ad layout looked up in
   * onCreate.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio143965_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Returns "audio_event": "Audio" lowercased plus the "_event" suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Views are looked up lazily and cached; onStop nulls titleView and seekBar so the next lookup
   * finds them again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private TextView titleView;

  /**
   * The playlist shown in the list; when it matches the service's playlist, onServiceConnected
   * replaces it with the service's own object so both refer to one instance.
   */
  private Playlist playlist;
  /**
   * Resource id from DefaultTitles, resolved once in onCreate; share text uses it when the item
   * yields no title.
   */
  int fallbackName = -1;

  /**
   * Set when playbackConnection connects and cleared in onDestroy; null on a new instance until
   * the first connection.
   */
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheHandle cacheHandle;
  /**
   * Started on each cache service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * serviceBound follows the connection callbacks; bindRequested stops onStart or playTrack from
   * calling bindService again before the connection arrives. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;

  private boolean bindRequested = false;

  /**
   * Item whose metadata is being fetched; non-null means a fetch is pending, and it is saved as a
   * parcelable so a recreated activity restarts the fetch.
   */
  AudioItem trackInfoItem;
  /**
   * These strings feed DIALOG_TRACK_INFO; the metadata callbacks fill them, and they survive
   * recreation through instance state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackDescription;
  String trackShoutcast;
  private View trackInfoView;
  /**
   * Scroll offset of the description ScrollView, captured in onSaveInstanceState and reapplied
   * through a posted scrollTo.
   */
  int trackInfoScrollY;
  private MenuItem refreshMenuItem;
  /**
   * When expansion starts before the options menu exists, the spinner request is kept here and
   * replayed in onCreateOptionsMenu.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Result of Playlist.isExpandable; chooses between loading through the manager and building at
   * once, and whether onStop saves.
   */
  private boolean playlistExpandable;

  /**
   * Feature switches for the context menu entries and the share action, all enabled here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Visibility applied on the next blink tick; it flips after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity; used to post dialog removal and display so
   * they run after the current call returns.
   */
  final private Handler handler = new Handler();

  /**
   * Uri of the last stream whose info fetch returned null; isNewHtml compares against it so that
   * stream is not fetched again. volatile makes writes visible to any thread that reads it.
   */
  volatile String lastBadHtml;
  MetadataTask metadataTask;

  /**
   * Request codes for the three sound types; each is used both as the runtime permission request
   * code and to choose the RingtoneManager type afterwards.
   */
  private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_SET_NOTIFICATION_TONE = 2;
  private static final int REQUEST_PERMISSION_SET_ALARM_TONE = 3;

  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_SYSTEM_SETTINGS = 50;

  /**
   * Keep the sound action and track index across a permission dialog or a settings round trip; -1
   * means nothing is pending, and every outcome resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  /**
   * One Toast is reused so a quick series of messages replaces the text instead of queueing.
   */
  private Toast toast = null;
  /**
   * 0xdfffffff is white with alpha 0xdf; applyThemeColors replaces both colors from the toolbar
   * theme.
   */
  private int activeColor = 0xdfffffff;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int inactiveColor = 0xdfffffff;
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track index to auto-play from the launch intent, -1 for none; it is consumed once, by
   * refreshList or onServiceConnected.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayFirst;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  // Toggles the current time label while playback is paused
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each tick applies blinkVisible and then flips it, so the label alternates between shown
      // and hidden; stopBlinking forces it visible again.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second; it reposts itself only while the service is playing, so the
   * loop ends on its own after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int pos = audioService.getPosition();
        // A position of -1 shows 0:00 instead of a formatted time.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
        else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  // Implement context menu
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
    // item id carries the track index; onContextItemSelected decodes both. Invalid indexes give an
    // empty menu.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);

      // Set header of the menu
      if (item != null) {
        // The info entry is only offered when the item exists; a null item gets the generic header
        // and no info entry.
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // If ringtone enabled (and there is a phone), add menu item and append selected item index
      if (ringtoneEnabled && hasPhone()) {
        // hasPhone also returns true when no TelephonyManager is available.
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      // Share enabled? Add menu item and append selected item index
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Looks the view up on first use and caches it; when the layout has no such view the call does
   * nothing.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the view is missing, so later comparisons still see the
   * intended title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Puts the seek bar at zero and the current time at 0:00 without touching the total time.
   */
  private void resetProgressUi() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Asks the playlist manager to load the saved json file, passing maxAge as the max-age extra;
   * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.action.LOAD", null,
            this, Audio143965_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143965_playlist.json");
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /**
   * Stores an empty playlist with the current modes in the manager's static slot, then asks the
   * manager to fill it from the four resource arrays and save; the spinner runs until EXPANDED or
   * ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio143965_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    String folder = "Audio143965/playlist_5";
    builder.name = folder;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    // The class name is used as the playlist id, the same value the resource-built playlist in
    // onCreate gets.
    builder.playlistId = getClass().getName();

    Audio143965_PlaylistManager.setLoadedPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143965_track_files);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143965_track_titles);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143965_track_descriptions);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143965_track_types);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143965_playlist.json");
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshButton();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.action.SAVE", null,
            this, Audio143965_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143965_playlist.json");
    // The manager reads the playlist from its static slot, so it must be set before startService.
    Audio143965_PlaylistManager.setLoadedPlaylist(playlist);

    startService(intent);
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service playlist the new one is handed over directly. When the service playlist
    // differs from the local one and does not match the new one, the method returns without
    // handing anything over. Otherwise the service's current track is carried into the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verify();
        if (!servicePlaylist.isEquivalent(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // Index recovery: keep the service's index when its item is the same as the service's
          // current item, else look the current item up in the new list, first by item and then by
          // uri. Example: index 2 holds X but the current item is Y, found at 5, so the new list
          // gets index 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's player state so list rows show the real playback
        // state.
        newPlaylist.playerState = audioService.getState();
      }
      // Every hand-over in this class also resets startIndex to 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * The gate for UI updates and for sending prev and next to the service: true only when both
   * playlists exist and match.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package;
   * onActivityResult continues with the stored pending values. Negative, any other button, or
   * cancel clear them.
   */
  private void requestSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev572857.app607068"));
                    startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Second step of setting a sound. With storage permission granted it sets the sound at once and
   * clears the pending values; otherwise it shows a rationale dialog or asks directly, and
   * onRequestPermissionsResult finishes using pendingTrackIndex.
   */
  private void requestSoundPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Writing the sound file needs external storage access
    int resultPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (resultPermission != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses pendingRequestCode, set above, so the result callback sees the same code.
                ActivityCompat.requestPermissions(Audio143965.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else {
      // An unknown request code sets nothing; the pending values are cleared either way.
      switch (requestCode) {
        case REQUEST_PERMISSION_SET_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_PERMISSION_SET_NOTIFICATION_TONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_PERMISSION_SET_ALARM_TONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it active; every other mode restores the shuffle
   * drawable tinted inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist (reshuffling it for SHUFFLE), to the service's copy, to
   * the icon and to the PLAYLIST_MODE preference, then shows msg if it is non-empty. Switching to
   * SEQUENTIAL only changes the mode field here.
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newShuffleMode;

      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service copy is shuffled on its own only when there is no local playlist, or when it
        // does not share the local playlist's play order. Otherwise only the local copy is reshuffled.
        boolean sameList = playlist == null || !servicePlaylist.sharesOrderWith(playlist);
        if (sameList) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(newShuffleMode);

    // The stored preference is what getShuffleMode returns from now on, so it outranks the
    // playlist's own field.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", newShuffleMode.name());
        edit.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable tinted active; ALL_TRACKS uses the plain repeat
   * drawable tinted active; OFF and other values use the plain drawable tinted inactive.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Updates the service first, then the local playlist, the icon and the REPEAT_MODE preference;
   * msg is shown only when non-empty, so menu selections pass null.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }

    updateRepeatIcon(newRepeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", newRepeatMode.name());
        edit.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * A named preferences file; mode 0 is Context.MODE_PRIVATE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev572857.app607068.AudioActivity", 0);
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key gives OFF; an unknown stored name makes valueOf throw, and null comes back
      // only when no preferences object is returned.
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    return mode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleOrderName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(shuffleOrderName);
    }

    return mode;
  }

  /**
   * The saved preference wins; the playlist, then the service, then OFF are used only when
   * loadSavedRepeatMode returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same order as getRepeatMode, ending with SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Reads the activity's own preferences from getPreferences, a different file from getPrefs; row
   * 0 is used when nothing was saved.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int scrollIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, and the
   * playlist's state and current index when a playlist exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == -1) {
        first = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();

        if (edit != null) {
          edit.putInt("listIndex", first);

          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }

          edit.commit();
        }
      }
    }
  }

  private void setAsSound(int index, int type) {
    // Checks run in order and each failure shows a toast and returns: storage mounted, playlist
    // present, index valid, not a live stream, and a phone present for ringtones.
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.source.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // The service receives the item, the playlist's folder and the RingtoneManager type.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
   * callers must pass one of the three.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(resId);
  }

  /**
   * Null or empty messages are ignored; otherwise the single Toast gets the new text and is shown
   * again.
   */
  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  private void showPermissionDialog(String msg,
                                    DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share okListener, which tells them apart by the which argument; back or an
    // outside touch goes to cancelListener.
    AlertDialog permissionDialog = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create();
    permissionDialog.show();
  }

  private void updatePlayPauseButtons(boolean showPause) {
    // Pause is shown only when asked and the local playlist is active, so exactly one of play and
    // pause is visible.
    showPause = showPause && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Does nothing until both the timer and the label exist; otherwise the label is left visible
   * after stopping.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * False for null or for the uri that last failed; after a failure on "u", isNewHtml("u") is
   * false until another failure changes lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Needs the bound cache service to resolve the name to a path, then checks the file exists;
   * CacheSyncTask calls it off the main thread.
   */
  private boolean isCachedFile(String name) {
    return cacheService != null && name != null && name.length() > 0
            && new File(cacheService.getFilePath(name)).exists();
  }

  /**
   * A device with no TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
   * none.
   */
  private boolean hasPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only the MEDIA_MOUNTED state counts; read-only and other states fail.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view, which acts as the spinner; with no menu yet the
   * request is kept for onCreateOptionsMenu.
   */
  private void showRefreshButton() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Also clears the deferred request so a later menu creation does not start the spinner.
   */
  private void hideRefreshButton() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Wires the controls and list, restores instance state, then either leaves the playlist to a
   * running manager, asks the manager to load, or builds the playlist from resources. Services are
   * bound later in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio143965_activity_title);

    // The control bar comes from a ViewStub; NO_ID leaves the inflated root with the id from its
    // own layout, and a null inflate hides the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // recyclerView must exist in audio_main; later code uses it without null checks.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackName == -1) {
      fallbackName = DefaultTitles.getDefaultId(this);
    }

    boolean autoUpdate = false;
    // autoUpdate becomes true when the info dialog was showing or a metadata fetch was pending; it
    // forces a fresh load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      autoUpdate = showingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        autoUpdate = true;
      }

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      // -1 when the launch intent carries no track to auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // When the manager is already loading or expanding, no new request is sent; the playlist
    // arrives later by broadcast.
    boolean loading = Audio143965_PlaylistManager.isLoadingOrExpanding(this);
    if (!loading) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio143965_track_types, R.array.Audio143965_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A fresh start accepts a saved playlist up to DateUtils.DAY_IN_MILLIS (86,400,000 ms)
        // old; a restored dialog state passes 0.
        loadPlaylist(!showingTrackInfo && !autoUpdate ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        // Without expandable entries the playlist is built at once from the four arrays, with the
        // same name, modes and id that expandPlaylist uses.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio143965/playlist_5";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                this,
                R.array.Audio143965_track_files,
                R.array.Audio143965_track_titles,
                R.array.Audio143965_track_descriptions,
                R.array.Audio143965_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.playlistId = getClass().getName();
        playlist = resourceBuilder.build();

        // On a new instance audioService is still null, so refreshList only sets the adapter and
        // scroll; auto-play waits for onServiceConnected.
        refreshList();
      }
    }
    else {
      // The flags are worked out again only on a fresh start; a recreated activity keeps the
      // restored values.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio143965_track_types, R.array.Audio143965_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio143965_PlaylistManager.isExpanding(this)) {
        showRefreshButton();
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the text color from the toolbar theme.
    applyThemeColors(-1);

  }

  /**
   * textColor -1 means take it from the toolbar theme, keeping the current activeColor if that
   * theme cannot be resolved. inactiveColor starts equal to activeColor and is then derived from
   * it; icons and labels are tinted with the two colors.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        activeColor = textColor;
      }
    }
    else {
      activeColor = textColor;
    }
    inactiveColor = activeColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }

    ImageView imgView = (ImageView)findViewById(R.id.play);
    if (imgView != null) {
      imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imgView = (ImageView)findViewById(R.id.pause);
    if (imgView != null) {
      imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imgView = (ImageView)findViewById(R.id.prev);
    if (imgView != null) {
      imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imgView = (ImageView)findViewById(R.id.next);
    if (imgView != null) {
      imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imgView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imgView != null) {
      imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imgView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imgView != null) {
      imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is always shown as an action with the share icon; with sharing off it is
    // removed.
    if (shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem sharedItem = shareMenuItem;
        if (sharedItem != null) {
          sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          sharedItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a spinner request made before
    // the menu existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshButton();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem mi = menu.findItem(R.id.shuffle_mode);
    if (mi != null) {
      SubMenu subMenu = mi.getSubMenu();
      if (subMenu != null) {
        // Checks the submenu entries that match the saved modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }

    mi = menu.findItem(R.id.repeat_mode);
    if (mi != null) {
      SubMenu subMenu = mi.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem checked = subMenu.findItem(repeatId);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted;
    switch (requestCode) {
      case REQUEST_PERMISSION_SET_RINGTONE:
        // An empty grantResults array, as after an interrupted request, counts as denied. The
        // sound is set for pendingTrackIndex, stored before the request.
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_PERMISSION_SET_NOTIFICATION_TONE:
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_PERMISSION_SET_ALARM_TONE:
        granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every request code, including ones passed to super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        // Back from the settings screen: if writing is now allowed and an action is pending, the
        // storage permission step runs next; otherwise the pending action is dropped.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestSoundPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands the local playlist to the service and starts the play action at the local
        // current index, or 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // With an active playlist the service moves the track; otherwise only the local cursor moves
      // and the rows are redrawn, without starting playback.
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between the two modes and shows the matching message.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      switch (getRepeatMode()) {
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
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = true;

    switch (itemId) {
      case R.id.refresh:
        // Refresh saves the scroll position, then rebuilds the playlist through the manager.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // Repeat entries report unhandled when there is no playlist, so super sees them.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Shuffle entries are applied here but still report unhandled, so
        // super.onOptionsItemSelected also runs.
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.share: {
        String title = "";
        // Share text prefers the service's now-playing text (unless empty or no_track), followed
        // by the uri for a remote item; without a track it describes the local current item, and
        // finally it falls back to the default title.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, trackTitle);
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.isRemote()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += playingItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            title = describeItem(playlist.getCurrentItem());
          }
        }

        if (title.length() == 0) {
          String name = DefaultTitles.getTitle(this, fallbackName);
          title = getString(R.string.listening_to, name);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sendIntent);
        break;
      }

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds "Title (Album, Artist, Year)" leaving out empty parts, adds the uri for remote items,
   * and wraps the result in the listening_to string. Example: title "A", artist "B", empty album
   * and year gives "A (B)"; no title gives the uri alone; nothing gives "".
   */
  private String describeItem(AudioItem item) {
    String title = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;

      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      title = item.title;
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
        }
        else if (hasArtist) {
          title += artist;
          if (hasYear) {
            title += ", " + year;
          }
        }
        else if (hasYear) {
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
    }
    else if (item != null && item.uri != null && item.uri.length() > 0) {
      title = item.uri;
    }

    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * Before API 23 writing settings needs no special grant, so this is always true there.
   */
  private boolean canWriteSettings() {
     return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
   * scroll. Auto-play runs only when the service is stopped, or paused on a different list, so it
   * never interrupts playback.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143965));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();

    if (playlist == null || audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {
      boolean sameList = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
        playTrack(autoPlayTrack);
      }
      // The launch track is consumed even when it was not played, so it cannot fire twice.
      autoPlayTrack = -1;
    }
    else if (autoPlayFirst) {
      boolean sameList = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
        playTrack(0);
      }
    }
    else {
      // With nothing to auto-play the method returns here without touching autoPlayFirst.
      return;
    }

    autoPlayFirst = false;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Read each time the activity starts, so changed preferences apply on return.
    playbackMode = PodcastPreferences.getPlayerType(this);

    // The playback service is bound only once until onStop clears the flags.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start; onStop always unbinds it, keeping the calls
    // paired.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev572857.app607068.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev572857.app607068.Audio143965.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Resets the controls to the no-track state until the service connects.
    refreshPlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Finds the seek bar again each call. With an active playlist and a track it sets max from the
   * duration, fills both times, replaces only an empty or no_track title, and starts the progress
   * loop while playing. Otherwise it disables the controls and shows no_track.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // A title already set by the receivers is kept; only a missing or no_track title is
          // taken from the service.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getPosition();
          String formatted;
          if (pos != -1) {
            seekBar.setProgress(pos);
            formatted = TimeFormatter.format(pos);
          }
          else {
            seekBar.setProgress(0);
            formatted = "0:00";
          }
          setCurrentTime(formatted);

          pos = audioService.getDuration();
          if (pos != -1) {
            formatted = TimeFormatter.format(pos);
          }
          else {
            formatted = "0:00";
          }
          setTotalTime(formatted);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the playlist is active; the time label follows the
        // drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

        return;
      }

      // Inactive state: the bar cannot be dragged and all labels return to their defaults.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saves the scroll position and current track each time the screen goes to the background.
    saveListState();
    retainingConfig = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    // If playing from resources, save playlist
    if (playlistExpandable && !Audio143965_PlaylistManager.isSavingOrExpanding(this)) {
      // Not saved while the manager is saving or expanding, so this request does not overlap one
      // already running.
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only after a bind was made or requested; the flags are reset so onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped so the next use finds the views again.
    titleView = null;
    seekBar = null;

    hideRefreshButton();
  }

  /**
   * For expandable playlists the manager's last status decides the refresh: EXPANDED expands
   * again, SAVED reloads with a one-day age limit, and other states do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio143965_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The item id is the track index set in onCreateTrackContextMenu; -1 is not a track, so super
    // handles it.
    if (id == -1) { return super.onContextItemSelected(item); }

    int groupId = item.getGroupId();
    switch (groupId) {
      // Shows the progress dialog; its prepare step starts the metadata fetch for trackInfoItem.
      case 6: // Audio list track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // Sound groups first need permission to write system settings, then storage permission
      // before the sound is set.
      case 1: // Audio list set ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
          }
          else {
            requestSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
          }
        }
        break;

      case 2: // Audio list set notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(REQUEST_PERMISSION_SET_NOTIFICATION_TONE, id);
          }
          else {
            requestSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_TONE, id);
          }
        }
        break;

      case 3: // Audio list set alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(REQUEST_PERMISSION_SET_ALARM_TONE, id);
          }
          else {
            requestSettingsPermission(REQUEST_PERMISSION_SET_ALARM_TONE, id);
          }
        }
        break;

      // Shares the description of the chosen track, or the default title when it yields none.
      case 4: // Audio list share
        if (shareEnabled) {
          Intent intent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              String title = describeItem(audioItem);

              if (title.length() == 0) {
                String name = DefaultTitles.getTitle(this, fallbackName);
                title = getString(R.string.listening_to, name);
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Downloads the track and starts it when ready: a play intent for AudioService is wrapped in
      // a PendingIntent and given to the cache service, either directly or through a DOWNLOAD
      // intent when the cache service is not bound.
      case 11: // Download and play when ready
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isDownloadable() && (!audioItem.source.isLiveStream())) {
            int requestCode = IdGenerator.next();
            Playlist playList = playlist;

            String name = audioItem.title;
            Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", id);
            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);

            if (playList != null) {
              intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_ID", playList.id);
            }

            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_MANAGER_PREFIX", Audio143965_PlaylistManager.getPrefix());

            if (name != null && !name.isEmpty()) {
              intent.putExtra("com.mivorio.dev572857.app607068.extra.TITLE", name);
            }

            // The play intent also carries a PendingIntent that reloads the saved playlist file,
            // so the service can rebuild the list.
            Intent loadIntent = Audio143965_PlaylistManager.createLoadIntent(this, "Audio143965_playlist.json");

            intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // Each PendingIntent gets its own request code from IdGenerator; PendingIntent
            // identity ignores extras, so a reused code with flags 0 would hand back an earlier
            // intent with its old extras.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              }
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Queues the download without auto-play; live streams and items that cannot be downloaded
      // are skipped.
      case 12: // Queue download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && (audioItem.isDownloadable() && !audioItem.source.isLiveStream())) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            }
            else {
              Intent intent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13: // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Groups 14 and 15 both play the selected track.
      case 14:
      case 15: // Play selected track
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the track is the current one in the list the service plays.
      case 16: // Pause
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case 17: // Stop
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      // For the current track of the active list this seeks to 0 and sets the cache priority to 0;
      // for any other track only the priority is set, and only when the cache service is bound.
      // Rows are redrawn only when something changed.
      case 18: // Restart from the beginning
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemPriority(playlist.getUri(id), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setItemPriority(playlist.getUri(id), 0);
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

      // Deletes the cached copy through the bound service, or with a DELETE intent when it is not
      // bound.
      case 19: // Delete cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.delete(audioItem.uri);
            }
            else {
              Intent intent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Moves the local cursor even when nothing can be played. With an adapter item and a service it
   * hands over the playlist and starts the play action for index; if not yet bound it binds with
   * that intent, otherwise it refreshes the controls.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", index);
      startService(intent);

      // Cleared so the next setTrackTitle finds the title view again.
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Builds the managed dialogs. Cancelling the progress dialog cancels the running task and
   * removes the dialog so the next showDialog builds it anew; closing the info dialog clears
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int which) {
    Dialog dlg = null;

    switch (which) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog gettingTrackInfoDlg = new ProgressDialog(this);
        dlg = gettingTrackInfoDlg;
        gettingTrackInfoDlg.setMessage(getString(R.string.getting_track_info));
        gettingTrackInfoDlg.setIndeterminate(true);
        gettingTrackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;

      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                });
        dlg = builder.create();
        break;

      default:
        dlg = super.onCreateDialog(which);
        break;
    }

    return dlg;
  }

  /**
   * Runs on every showDialog. The info dialog shows each optional section (artist, album, year,
   * stream status, description) only when its text is non-empty; the progress dialog starts the
   * metadata fetch.
   */
  @Override
  protected void onPrepareDialog(int which, Dialog dialog) {
    super.onPrepareDialog(which, dialog);

    switch (which) {
      case DIALOG_TRACK_INFO: {
        // After recreation the dialog may be shown again before it is refilled; it is left
        // unfilled unless showingTrackInfo is set and the view exists.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }

        TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (txt != null) {
          txt.setText(trackTitle != null && trackTitle.length() > 0 ?
                  trackTitle : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView txtValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (txtValue != null) {
            txtValue.setText(trackArtist);
            txtValue.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (txtValue != null) {
            txtValue.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        txtValue = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (txtValue != null) {
            txtValue.setText(trackAlbum);
            txtValue.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (txtValue != null) {
            txtValue.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        txtValue = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (txtValue != null) {
            txtValue.setText(trackYear);
            txtValue.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (txtValue != null) {
            txtValue.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        txtValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (txtValue != null) {
            txtValue.setText(trackShoutcast);
            txtValue.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
           heading.setVisibility(View.GONE);
          }

          if (line != null) {
           line.setVisibility(View.GONE);
          }

          if (txtValue != null) {
           txtValue.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        txtValue = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (txtValue != null) {
            txtValue.setText(trackDescription);
            txtValue.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved offset is applied after the description has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
           heading.setVisibility(View.GONE);
          }

          if (line != null) {
           line.setVisibility(View.GONE);
          }

          if (txtValue != null) {
           txtValue.setVisibility(View.GONE);
          }
        }
        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = trackInfoItem;
        // With no item the dialog is removed by a posted runnable, after this prepare call
        // returns.
        if (item == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
          break;
        }

        // Streams are queried for server info only when their uri did not fail last time; a uri
        // that failed is shown at once with empty info.
        if (item.source.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;

            MetadataTask.Listener<ShoutcastInfo> callback = new MetadataTask.Listener<ShoutcastInfo>() {
              @Override
              public void onTrackInfo(ShoutcastInfo info) {
                AudioItem audioItem = item;
                // A null answer records the uri as failed and continues with empty info.
                if (info == null) {
                  lastBadHtml = audioItem.uri;
                  info = ShoutcastInfo.empty();
                }
                showTrackInfo(audioItem, info);
              }
            };

            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
            metadataTask = streamInfoTask;
            streamInfoTask.execute(item.uri);
          }
          else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        }
        else {
          // Files and assets are read for tag metadata; a null result falls back to the same
          // display as a stream with no info.
          trackInfoItem = item;
          MetadataTask.Listener<TrackInfo> callback = new MetadataTask.Listener<TrackInfo>() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
              AudioItem audioItem = item;
              if (trackInfo == null) {
                showTrackInfo(audioItem, ShoutcastInfo.empty());
                return;
              }

              metadataTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);

              // A missing or empty tag title falls back to the playlist item's title.
              trackTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title;
              trackArtist = trackInfo.artist;
              trackAlbum = trackInfo.album;
              trackYear = trackInfo.year;
              trackShoutcast = "";
              trackDescription = audioItem.description;
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };

          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            metadataTask = assetInfoTask;
            try {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are prefixed with the playlist folder when it is set; for example
              // folder "f" and uri "a.mp3" open "f/a.mp3".
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              AssetFileDescriptor afd = getAssets().openFd(filename);
              assetInfoTask.execute(afd);
            }
            catch (IOException e) {
              // A missing asset clears the pending fetch, then posts removal of the progress
              // dialog and a not-found toast.
              e.printStackTrace();
              metadataTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audio143965.this, getString(
                            R.string.unable_to_get_track_info_track_not_found, item.title),
                            Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else {
            // Other items pass their uri straight to the file metadata task.
            FileInfoTask fileInfoTask = new FileInfoTask(callback);
            metadataTask = fileInfoTask;
            fileInfoTask.execute(item.uri);
          }
        }
        break;
      }
    }
  }

  /**
   * Clears the pending fetch, then on the handler removes the progress dialog, fills the dialog
   * fields and shows DIALOG_TRACK_INFO.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
    metadataTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Compared by reference with ShoutcastInfo.empty(), so only a real answer builds the
          // status block; a non-empty song title goes under the item title after a blank line.
          if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // The stream's song title is appended below the item title after a blank line, when it
            // is not empty.
            trackTitle = trackInfo.getSongTitle().length() > 0 ? (item.title + nl + nl + trackInfo.getSongTitle()) : item.title;
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, joined with the platform line separator.
            trackShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackTitle = item.title;
            trackShoutcast = "";
          }

          // Stream info has no artist, album or year, so those sections are hidden.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A pending item is saved so onCreate can show the fetch again after recreation.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // value stays in the field.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onDestroy() {
    // Cancels a running fetch so its callback does not open dialogs on a finished activity.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    trackInfoItem = null;

    blinkTimer.stop();
    audioService = null;

    super.onDestroy();
  }

  /**
   * On connect it takes the service from the binder, refreshes the controls and restarts the blink
   * if paused. An empty service gets the local playlist; a matching one is adopted, so both share
   * the service's object and current index. Then launch auto-play runs.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder sBinder = (ServiceBinder)binder;
      audioService = (AudioService)sBinder.service.get();

      serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(servicePlaylist)) {
          // Adopting the service's object means later changes to either side affect the same list.
          playlist = servicePlaylist;

          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // The launch-intent auto-play runs here, once the service exists. As in refreshList, it
        // never interrupts playback.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          // Unlike the launch-track branch, this plays track 0 without checking the service's
          // state.
          playTrack(0);
          autoPlayFirst = false;
        }
      }

      // Icons come from the saved modes, which may differ from the modes of an adopted service
      // playlist.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder sBinder = (ServiceBinder)binder;
      cacheService = (AudioCacheService)sBinder.service.get();

      cacheBound = true;

      // Selects and loads the cache data files before the sync task reads item states.
      cacheService.select("audio_cache.dat");
      cacheService.load("Audio143965_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio143965.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheHandle = null;
    }
  };

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch was found, so the background is left as it is; the text color still goes
    // to applyThemeColors.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;

      LinearLayout controlsLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLinearLayout != null) {
        controlsLinearLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  // Brings the cache states of the playlist's items in line with the files on disk and the player
  final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
    /**
     * Set before execute; the task reads the activity's playlist and services through this
     * reference.
     */
    Audio143965 activity;

    /**
     * Runs off the main thread and returns true when any cache entry was changed, so onPostExecute
     * redraws the list only then.
     */
    @Override
    protected Boolean doInBackground(Object... objects) {
      boolean changed = false;

      if (activity.playlist == null || activity.cacheService == null) {
        return changed;
      }

      // online gates whether cached files count as usable; canDownload gates resuming queued
      // downloads.
      boolean online = NetworkState.isCacheAllowed();
      boolean canDownload = NetworkState.isDownloadAllowed();

      if (activity.audioService != null) {
        boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());

        // The service's current item is used only when it plays this playlist; otherwise
        // AudioItem.empty() is compared against.
        AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int size = activity.playlist.size();

        for (int i = 0; i < size && !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String filenameOrUrl = item.uri;
          boolean itemIsCurrent = item.isSameAs(current);

          if (activity.cacheService.isAvailable(filenameOrUrl)) {
            CacheItem cacheItem = activity.cacheService.getItem(filenameOrUrl);

            // Pinned entries are unpinned when caching is not allowed or their file is gone.
            // DOWNLOADED entries are pinned when usable, else reset to NONE; either way a change
            // is reported.
            if (cacheItem.pinned) {
              // If pinned file has been deleted, reflect that here
              if (!online || !activity.isCachedFile(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(filenameOrUrl, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (online && activity.isCachedFile(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(filenameOrUrl, true);
              }
              else {
                activity.cacheService.setStatus(filenameOrUrl, CacheItem.CacheState.NONE);
              }
              changed = true;
            }

            CacheItem.CacheState state = cacheItem.state;
            switch (state) {
              // Queued downloads resume when downloading is allowed, skipping live streams and
              // items that cannot be downloaded.
              case QUEUED:
                if (canDownload) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                }
                break;

              // A row left in PLAYING or STREAMING that is not the service's current track is set
              // to STOPPED.
              case PLAYING:
              case STREAMING:
                if (!sameList || !itemIsCurrent) {
                  activity.cacheService.setStatus(filenameOrUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
                break;

              default:
                break;
            }
          }

          // The remaining steps apply only to the current track of the active list.
          if (!itemIsCurrent || !sameList) {
            continue;
          }

          // Playing gives STREAMING or PLAYING depending on the source, paused gives PAUSED, and
          // any other state leaves the entry unchanged.
          CacheItem.CacheState cacheState;
          if (activity.audioService.isPlaying()) {
            if (activity.audioService.isStreaming()) {
              cacheState = CacheItem.CacheState.STREAMING;
            }
            else {
              cacheState = CacheItem.CacheState.PLAYING;
            }
          }
          else if (activity.audioService.isPaused()) {
            cacheState = CacheItem.CacheState.PAUSED;
          }
          else {
            continue;
          }
          activity.cacheService.setStatus(filenameOrUrl, cacheState);
          changed = true;
        }
      }
      else {
        // With no playback service only the pin and download checks run; entries that need no
        // change are skipped without counting.
        int size = activity.playlist.size();
        for (int i = 0; i < size && !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String filenameOrUrl = item.uri;
          if (activity.cacheService.isAvailable(filenameOrUrl)) {
            CacheItem cacheItem = activity.cacheService.getItem(filenameOrUrl);
            if (cacheItem.pinned) {
              // If pinned file has been deleted, reflect that here
              if (!online || !activity.isCachedFile(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(filenameOrUrl, false);
              }
              else {
                continue;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (online && activity.isCachedFile(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(filenameOrUrl, true);
              }
              else {
                activity.cacheService.setStatus(filenameOrUrl, CacheItem.CacheState.NONE);
              }
            }
            else {
              continue;
            }
            changed = true;
          }
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws only when the task finished uncancelled and reported a change.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
