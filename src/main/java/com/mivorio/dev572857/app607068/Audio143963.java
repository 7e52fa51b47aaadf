/*
 * Shows a playlist of audio tracks defined in resource arrays and drives a shared, bound audio
 * service and a cache service for playback, download and cache state. When created, it either
 * builds the list in memory from those arrays or asks a playlist-manager service to load a saved
 * copy or expand the arrays, and the manager's local broadcasts return the result. The audio
 * service can hold another screen's list, so most updates first check that its playlist matches
 * this one before touching the seek bar, buttons, title or blinking time. Binding and receiver
 * registration happen in onStart and are undone in onStop; connecting to the cache service starts
 * a background task that reconciles cache records with files and playback. Context-menu actions
 * set sounds after write-settings and storage permission steps, share track text, manage downloads
 * and open a track-info dialog filled by background metadata tasks.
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
import android.media.MediaMetadataRetriever;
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
 * Serves as the click listener for the control buttons and implements the adapter's track click
 * and track menu callbacks, so taps on rows and buttons all arrive at this one object.
 */
public class Audio143963 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
  /**
   * Receives the audio service's local broadcasts registered in onStart. Every action is dropped
   * unless the service's playlist matches this activity's, so a service playing another screen's
   * list never moves these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) return;

      if ("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED".equals(action))
      {
        // Get state and update UI
        String state = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.STATE");
        intent.getIntExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws when the extra is missing or names no PlaybackState constant, so the
        // sender must always put a constant's name in the STATE extra.
        AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
        switch (stateValue)
        {
          // The player is just about to start playing
          case Preparing:
            // Preparing already shows the pause button and zeroes the bar and time label, so a new
            // track starts from a clean display before the first position broadcast arrives.
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // The player has stopped
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetBlink();
            // statusText is the last text passed to setTrackTitle. The title is cleared only when
            // it is not the no-track text, so that message stays visible after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          // The player is playing back audio - switch the pause button in the UI and
          // start the progress update
          case Playing:
            // updateSeekBar reads duration and position straight from the service and posts the
            // once-a-second progress runner, which keeps going while the service plays.
            updateSeekBar();
            updatePlayPauseButtons(true);
            resetBlink();
            break;

          // The player is paused - switch the play button in the UI
          case Paused:
            updatePlayPauseButtons(false);
            // Only Paused starts the blink; every other state calls resetBlink, which stops the
            // blinker and leaves the time label visible.
            startBlink();
            break;

          default:
            break;
        }

        // Rows are redrawn after every state change so the per-track indicators follow the
        // service. recyclerView is assigned in onCreate, before onStart registers this receiver.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED".equals(action))
      {
        // Update position only
        if (seekBar != null)
        {
          // A missing SEEK_POSITION extra reads as 0, which puts both the bar and the time label
          // back at the start.
          int position = intent.getIntExtra("com.mivorio.dev572857.app607068.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Set track title in the UI
        String value = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.NOW_PLAYING_TEXT");
        // A missing or empty title becomes the no-track text. A real title is blanked while the
        // service is stopped and a title is already showing, which matches what the Stopped branch
        // does.
        if (value == null || value.length() == 0)
        {
          value = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
          statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          // Do not show a title if nothing is playing
          value = "";
        }
        setTrackTitle(value);
      }
      else if ("com.mivorio.dev572857.app607068.broadcast.ERROR".equals(action))
      {
        // A missing message leaves the current title as it is.
        String message = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Results of setting a ringtone are not shown
      if ("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts. The manager hands the list over through its static
   * current-playlist slot rather than inside the intent, so each branch reads getCurrentPlaylist
   * only after the broadcast has arrived.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      PlaylistStatus status = null;
      String action = intent.getAction();

      if ("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Evaluated against the old list before it is replaced. The value is true when a service
        // is bound and either holds no playlist or holds one matching this screen's, so a service
        // with nothing loaded also receives the new list below.
        boolean isPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
        // Modes come from the preferences, falling back to the playlist, then the service, then
        // defaults. A saved list therefore never overrides the user's last choice.
        Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

        Playlist value = Audio143963_PlaylistManager.getCurrentPlaylist();
        if (value != null)
        {
          playlist = value;

          // Use settings not from any playlist
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          // This runs before the redraw. When the service holds a different version of this list,
          // it makes the service's track current in the new list and copies the player state, so
          // the highlighted row stays the one playing.
          syncServicePlaylist(playlist);

          refreshList();

          // Update shuffle and repeat icons
          updateModeIcons();

          // The loaded list is written back through the manager after its mode fields are
          // overwritten, so the saved file carries the current modes.
          savePlaylist();

          // Update the music service if playing this playlist
          if (isPlayingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            // startIndex is set to 0 each time a playlist is handed to the service, in the same
            // way as every other hand-over in this activity.
            audioService.startIndex = 0;
          }

          // Refresh the seek bar if playing
          updateSeekBar();
          // updateSeekBar never starts the blink, so a service paused on this list needs it
          // restarted here after the list has been swapped.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlink();
          }
        }
      }
      else if ("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Expand playlist if saved playlist does not exist
        expandPlaylist();
      }
      else if ("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same test as in the loaded branch. It is taken before playlist is replaced by the
        // expanded version.
        boolean isPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
        // Keep backup of properties, these may have changed since the expansion started
        Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

        Playlist value = Audio143963_PlaylistManager.getCurrentPlaylist();
        if (value != null)
        {
          playlist = value;

          // Restore settings that may have changed and would not be in the expanded version.
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          // Unlike the loaded branch, this one does not save. expandPlaylist already asks the
          // manager to save after expanding.
          syncServicePlaylist(playlist);

          refreshList();

          updateModeIcons();

          // The service may be playing the expanded version, so update.
          if (isPlayingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Stops the refresh progress started by expandPlaylist, even when the manager supplied no
        // playlist.
        hideRefreshAction();
      }
      else if ("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING gets a reaction,
        // and it stops the refresh progress so the user can start a new expansion.
        String statusName = intent.getStringExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            // The playlist could not be expanded; the user may press "Refresh" to try again.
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

  /**
   * Runs off the main thread to bring the cache service's per-URL records in line with files on
   * disk and with what the audio service is playing. It returns a Boolean saying whether any row
   * needs a redraw, which onPostExecute uses on the main thread.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute, as the cache connection does, because doInBackground reads
     * the playlist and both services through it.
     */
    Audio143963 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean needRedraw = false;
      if (activity.playlist != null && activity.cacheService != null)
      {
        // isOnline gates the file checks. When caching is not allowed, exists is false for every
        // item, so every pinned item is unpinned and every downloaded item is reset to NONE.
        final boolean isOnline = NetworkState.isCacheAllowed();
        final boolean isOnlineDownload = NetworkState.isDownloadAllowed();

        // With a bound audio service the loop also reconciles playing states. Without one, the
        // else branch below checks only the pin and download records.
        if (activity.audioService != null)
        {
          boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, currentItem is the empty item instead of the
          // service's track, and isPlaying stays false for the checks below.
          AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int length = activity.playlist.size();
          for (int i = 0; i < length; i++)
          {
            if (isCancelled()) break;
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);
              // Only URLs the cache service reports as available are reconciled, and getItem is
              // called only after that check passes.
              if (activity.cacheService.isAvailable(url))
              {
                CacheItem item = activity.cacheService.getItem(url);
                // Unpin pinned items whose cached file is gone, pin downloaded items whose file exists.
                if (item.pinned)
                {
                  boolean exists = isOnline && activity.isCachedFileAvailable(item.fileName);
                  if (!exists)
                  {
                    activity.cacheService.setItemFlag(url, false);
                    needRedraw = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean exists = isOnline && activity.isCachedFileAvailable(item.fileName);
                  if (exists)
                  {
                    activity.cacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    // A downloaded item whose file has gone drops to NONE. Both outcomes mark a
                    // redraw because either one changes the row.
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  needRedraw = true;
                }

                // state is taken from the record fetched before the flag and status calls above,
                // so the checks below see the state that was read at the start of this item.
                CacheItem.CacheState state = item.state;
                // Queued items start downloading only when downloads are allowed, the track is
                // downloadable and it is not a live stream.
                if (isOnlineDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                  {
                    activity.cacheService.download(audioItem.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  // A record still marked playing or streaming is set to STOPPED unless it is the
                  // current track of this list in the service, which clears marks left by an
                  // earlier playback.
                  if (!isPlaying || !isCurrentAudioItem)
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    needRedraw = true;
                  }
                }
              }
              // This runs even for URLs the cache does not report, and it writes the current
              // track's live status from the service.
              if (isPlaying && isCurrentAudioItem)
              {
                // Check if this is the playing item and set the state here
                CacheItem.CacheState status;
                // STREAMING or PLAYING while playing, PAUSED while paused. For any other service
                // state, continue skips both the write and the redraw flag.
                if (activity.audioService.isPlaying())
                {
                  status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else if (activity.audioService.isPaused())
                {
                  status = CacheItem.CacheState.PAUSED;
                }
                else
                {
                  continue;
                }
                activity.cacheService.setStatus(url, status);
                needRedraw = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service only pin and download consistency is checked, and play
          // states are left as they are.
          int length = activity.playlist.size();
          for (int i = 0; i < length; i++)
          {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (activity.cacheService.isAvailable(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.pinned)
                {
                  boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (!exists)
                  {
                    activity.cacheService.setItemFlag(url, false);
                    needRedraw = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (exists)
                  {
                    activity.cacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  needRedraw = true;
                }
              }
            }
          }
        }
      }
      // Boxed as a Boolean here and cast back in onPostExecute.
      return needRedraw;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean redraw = (Boolean)result;
      // A cancelled task never redraws. onStop cancels the task and clears the field, so late
      // results from a stopped screen are dropped.
      if (!isCancelled() && redraw && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds share text: the title, then a parenthesised, comma-separated list of whichever of
   * album, artist and year are non-empty, then the URI for remote items. For example, title Song,
   * album Live and artist Band give Song (Live, Band). Without a title, the URI alone is used.
   */
  private String describeTrack(AudioItem audioItem)
  {
    // Get details to send for "Share" command
    String result = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear)
        {
          title += " (";
          if (hasAlbum)
          {
            title += album;
            if (hasArtist)
            {
              title += ", " + artist;
              if (hasYear)
              {
                title += ", " + year;
              }
            }
            else if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasArtist)
          {
            title += artist;
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }
          title += ")";
        }
        // Only remote items get their URI appended, after a space.
        if (audioItem.isRemote())
        {
          if (title.length() > 0)
          {
            title += ' ';
          }
          title += audioItem.uri;
        }
        result = title;
      }
      else
      {
        // No title, so show URL
        String url = audioItem.uri;
        if (url != null && url.length() > 0)
        {
          result = audioItem.uri;
        }
      }
    }
    // An empty result returns an empty string rather than formatted text, so callers can
    // substitute the app title.
    return result.length() > 0 ? getString(R.string.listening_to, result) : "";
  }

  /**
   * Stores the request code and track so that the rationale dialog, the permission callback or the
   * write-settings result can resume the same action later. Without storage permission it asks for
   * it, after a rationale dialog when the platform says one is due, and returns. With permission,
   * the code picks the ringtone, notification or alarm type and the pending pair is cleared.
   */
  private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
  {
    pendingPermissionType = requestCode;
    pendingPermissionTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String title = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request code is reused as the permission request code, so
                // onRequestPermissionsResult can tell which sound type to set.
                ActivityCompat.requestPermissions(Audio143963.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                break;
              default:
                // showConfirmDialog wires this listener to both buttons, so the negative button
                // arrives here and clears the pending action.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
        showConfirmDialog(title, listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
      // With permission missing, the action resumes in onRequestPermissionsResult, which reads the
      // stored track.
      return;
    }

    switch (requestCode)
    {
      case REQUEST_WRITE_RINGTONE_PERMISSION:
        setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_WRITE_NOTIFICATION_PERMISSION:
        setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_WRITE_ALARM_PERMISSION:
        setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Name of the file the playlist manager loads this list from and saves it to. The load, save and
   * expand requests and the download-and-play load intent all pass it.
   */
  private static final String SAVED_PLAYLIST_FILENAME = "Audio143963_playlist.json";

  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int RESULT_CHECK_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * These three codes are both context-menu group ids and permission request codes, so one value
   * carries the chosen sound type through the menu, the permission prompt and its result.
   */
  private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_WRITE_ALARM_PERMISSION = 3;

  private static boolean initialized = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * The list shown on screen. Manager broadcasts can replace it, and so can the service's own
   * instance when that instance matches on connection.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * serviceBound turns true only when the connection arrives, while bindRequested is set as soon
   * as bindService is called. onStart and onStop check both so a bind is neither doubled nor left
   * open.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private PlayerType playerType = PlayerType.STREAM;
  private CacheHandle cacheHandle;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Last text given to setTrackTitle. It is compared with the no-track string to decide whether a
   * real title is already showing, and it is saved across recreation.
   */
  private String statusText;
  private boolean blinkVisible = false;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareInActionBar = true;
  /**
   * Contents and scroll offset of the track-info dialog. They are kept in fields and saved in the
   * instance state so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is non-null while the progress dialog is meant to be up,
   * and it is saved across recreation.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * URI of the last live stream whose info lookup returned no result. isNewHtml compares against
   * it so that stream is not queried again.
   */
  volatile String lastBadHtml;
  /**
   * Running metadata task. The progress dialog's cancel and onDestroy cancel it.
   */
  MetadataTask trackInfoTask;
  boolean showingTrackInfo;
  private boolean autoPlayPending;
  private boolean inPause;
  private Toast toast = null;
  private int lightColor = 0xdfffffff;
  private int darkColor = 0xdfffffff;
  private int toolbarColor;
  /**
   * -1 in both fields means no sound-setting action is waiting. onActivityResult resumes only when
   * both are set.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  /**
   * Remembers a refresh progress request made before the options menu existed. onCreateOptionsMenu
   * honours it once refreshMenuItem is found.
   */
  private boolean progressWhenReady;
  int appNameResId = 0xffffffff;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. Either refreshList or the
   * service connection uses it once and then resets it.
   */
  private int autoPlayTrack = -1;

  // Toggles the current time display while paused
  private Blinker blinkRunner = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      // The flag flips after each run, so consecutive runs alternate between visible and
      // invisible. Blinker decides how often it runs.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar once a second while playing
  private Runnable progressRunner = new Runnable()
  {
    @Override
    public void run()
    {
      // Without a bound service the loop ends here and is not reposted.
      if (audioService == null)
      {
        return;
      }
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // Position might be -1 if the length of the stream is unknown
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          // An unknown length is passed to the bar unchanged, while the label shows 0:00.
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        // Reposting only while the service plays ends the loop on pause or stop. updateSeekBar
        // posts the runner again when needed.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Clears the pending fetch and, on the handler's thread, replaces the progress dialog (id 3)
   * with the info dialog (id 2) filled from the item and the stream info. Posting makes it
   * callable from task callbacks and from inside onPrepareDialog.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          fillTrackInfo(audioItem, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * For non-empty stream info, the title gets the current song two line separators below the item
   * title. The stream block lists status, current and unique listeners, peak, maximum and bitrate,
   * one per line. Otherwise only the title and description are set. Artist, album and year are
   * always cleared here.
   */
  private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info)
  {
    String shoutcast;
    // Compared by reference with ShoutcastInfo.empty(), which callers pass when there is no stream
    // info to show.
    if (info != null && info != ShoutcastInfo.empty())
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
        ? audioItem.title + separator + separator + info.getSongTitle()
        : audioItem.title;
      shoutcast = new StringBuilder()
        .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(separator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      trackInfoTitle = audioItem.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * True for any non-null URI other than the one in lastBadHtml. A null URI counts as not new.
   */
  private boolean isNewHtml(String htmlText)
  {
    return htmlText != null && (!htmlText.equals(lastBadHtml));
  }

  /**
   * Checks the file that the cache service maps the stored name to. The result is false when the
   * service is not bound or the name is null or empty.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * One listener serves both buttons, and it tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio143963_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Builds audio_event from the lower-cased type name.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Records the text in statusText even when the view cannot be found. The view is looked up
   * lazily; playTrack and onStop null the cached view so the next call finds it again.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Marks the index current, hands this playlist to the service and sends the service's play
   * action with the index. If the service is not bound yet, it is also bound here and the method
   * returns before updateSeekBar, which then runs from the connection callback.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    // The item comes from the adapter, so nothing plays until refreshList has attached one.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", index);
      startService(intent);
      // Drops the cached title view so the next setTrackTitle looks it up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        // Bind only to get the title for new item
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  /**
   * Prepares a newly loaded or expanded list to replace the service's list. If the service holds
   * an unrelated list, the method returns without touching the service. Otherwise it makes the
   * service's track current in the new list, copies the service's state and hands the list over.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // verify() runs before the comparison below, which does not depend on it.
        Playlist.verify();
        if (!servicePlaylist.isEquivalent(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
          {
            return;
          }
          // Keep the track that the service is on selected in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept when it points at its current item. If it is -1 or
          // points elsewhere, the current item is searched in the new list by item and then by
          // URI. A -1 result leaves the new list's index unchanged.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied even when the lists are equivalent and the index search was
        // skipped.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Seeds the manager with a playlist built from name, modes and id only, then asks it to expand
   * the four resource arrays and save the result to the playlist file. The answer comes back as
   * PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio143963_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // The key is used to store the last saved version of this playlist
    builder.name = "Audio143963/playlist_4";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();

    // Include the playlist ID to track where the tracks come from
    builder.playlistId = getClass().getName();

    // The manager reads the seed from its static slot, so it must be set before startService.
    Audio143963_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143963_track_files);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143963_track_titles);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143963_track_descriptions);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143963_track_types);

    // Autosave the expanded version
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
    // Makes the manager save the expanded list itself, which is why the expanded branch of the
    // receiver does not call savePlaylist.
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * The manager reads the list from its static slot, so setCurrentPlaylist has to come before
   * startService.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.action.SAVE", null,
      this, Audio143963_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
    Audio143963_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Passes the limit as the MAX_AGE_MILLISECS extra. onCreate passes one day normally and 0 when
   * the info dialog was up or a fetch was pending; onRestart passes one day.
   */
  private void loadPlaylist(long maxTimeMilliseconds)
  {
    Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.action.LOAD", null,
      this, Audio143963_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeMilliseconds);

    startService(intent);
  }

  /**
   * Attaches an adapter on the first call and afterwards swaps the playlist into it, then scrolls
   * to the saved row. Once both the playlist and the service exist, it consumes any pending
   * autoplay; without a bound service the autoplay waits for onServiceConnected. For example, with
   * autoPlayTrack 2 and the service stopped, track 2 plays and autoPlayTrack becomes -1.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter is created once and reused afterwards, so the adapter's own row state survives
    // list swaps.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143963));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    // Start any pending auto-play
    if (playlist != null && audioService != null)
    {
      // An explicit track index wins over the generic autoplay flag. Playback starts only if the
      // service is stopped or is paused on a different playlist, so a track already playing here
      // is not restarted.
      if (autoPlayTrack >= 0)
      {
        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Without a track index, only the autoPlayPending flag can start playback, and it starts
        // from the first track.
        if (!autoPlayPending)
        {
          return;
        }
        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * The modes live in a preferences file looked up by name, while the scroll row and player state
   * go to getPreferences, which is private to this activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev572857.app607068.AudioActivity", MODE_PRIVATE);
  }

  /**
   * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode readRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null
      ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
      : null;
  }

  private Playlist.ShuffleMode readShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null
      ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
      : null;
  }

  /**
   * Preferences win. The fallbacks to the playlist, then the service, then SEQUENTIAL apply only
   * when readShuffleMode returns null, which happens only when getPrefs does.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode result = readShuffleMode();
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        result = audioService.getShuffleMode();
      }
      else
      {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode result = readRepeatMode();
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        result = audioService.getRepeatMode();
      }
      else
      {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  /**
   * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when none is
   * saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int top = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(top);
      }
    }
  }

  /**
   * Saves the first fully visible row, plus the playlist's player state and current index, with a
   * synchronous commit. onPause calls it, and so does the refresh action before expanding.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int top = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION comes back when no row is fully visible, for example with an empty list, so 0
      // is stored instead.
      if (top == RecyclerView.NO_POSITION)
      {
        top = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", top);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Brings the whole control strip back in line with the service. When the service plays this
   * list, it sets max, position, both time labels, the title when none is showing, the drag
   * listener and the buttons. Otherwise it disables the bar, zeroes everything, shows the no-track
   * title and redraws the rows.
   */
  private void updateSeekBar()
  {
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        this.seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          this.seekBar.setMax(audioService.getDuration());

          // Get title only if not already set
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          String time;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);

          int max = audioService.getDuration();
          // Duration might be -1 if the length of the stream is unknown
          setTotalTimeText(max != -1 ? TimeFormatter.format(max) : "0:00");

          // Start progress runner if playing
          if (audioService.isPlaying())
          {
            // The first tick runs a second later; progressRunner then reposts itself while
            // playing.
            this.seekBar.postDelayed(progressRunner, 1000);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromTouch)
          {
            // The user may keep dragging when not playing; the time shown follows the slider.
            if (fromTouch && Audio143963.this.audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                Audio143963.this.audioService.seekTo(progressValue);
              }
              setCurrentTimeText(TimeFormatter.format(progressValue));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        // Button state comes from the service after the listener is installed, and
        // updatePlayPauseButtons checks the playlist match again.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // Reached when the layout has a seek bar but no service is bound or the service plays
      // another list.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // The service is shared, so check whether the current playlist is the one playing.
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Writing system settings needs a grant only from API level 23 (M), so earlier versions always
   * report true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Assumes a phone when the telephony service cannot be obtained. Otherwise the result is true
   * unless the phone type is NONE.
   */
  private boolean hasTelephony()
  {
    boolean result = true;
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
    {
      result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * SHUFFLE keeps the current drawable and tints it light. SEQUENTIAL and any other mode reset the
   * shuffle drawable and tint it dark.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      int colorId;

      switch (mode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorId = darkColor;
          break;
        case SHUFFLE:
          colorId = lightColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorId = darkColor;
          break;
      }

      shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on both this list and the service's list, stores it as the new default and shows
   * an optional toast. Turning shuffle on reorders this list first.
   */
  private void setShuffleMode(Playlist.ShuffleMode value, String info)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = value;
      if (value == Playlist.ShuffleMode.SHUFFLE)
      {
        // Randomize the current list
        playlist.shuffle();
      }
    }

    // Because this list is shuffled first, sharesOrderWith can detect a service list that already
    // follows it, so that list is not shuffled a second time.
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = value;
      if (value == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist == null || (!servicePlaylist.sharesOrderWith(playlist)))
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(value);

    // The chosen mode is saved as the new default
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", value.name());
        editor.commit();
      }
    }

    if (info != null && info.length() > 0)
    {
      showToast(info);
    }
  }

  /**
   * Reuses one Toast so quick repeated taps replace its text instead of queueing new toasts.
   */
  private void showToast(String info)
  {
    if (info != null && info.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(info);
        toast.show();
      }
    }
  }

  /**
   * OFF shows the repeat drawable dark, ONE_TRACK the repeat-one drawable light, and ALL_TRACKS
   * the repeat drawable light; the final setColorFilter decides the tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      int colorId;

      switch (repeatMode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorId = darkColor;
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorId = lightColor;
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          colorId = lightColor;
          break;

        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorId = darkColor;
          break;
      }

      repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode through its setter, while this list only has its field set. The mode
   * is stored as the default that getSavedRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode value, String info)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(value);
    }
    if (playlist != null)
    {
      playlist.repeatMode = value;
    }

    updateRepeatIcon(value);

    // The chosen mode is saved as the new default
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", value.name());
        editor.commit();
      }
    }

    if (info != null && info.length() > 0)
    {
      showToast(info);
    }
  }

  /**
   * The pause button shows only while playing and only when the service's list is this one. When
   * both buttons exist, exactly one of them is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void showRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      progressWhenReady = false;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    // The menu item is not there yet, start progress as soon as it is
    else
    {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears progressWhenReady, so a menu created later does not start progress again.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * On connect it selects and loads the cache data files, then starts a new CacheSyncTask. onStop
   * cancels that task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;

      // The select and load calls come before the sync task starts, so the task reads records from
      // the loaded file.
      cacheService.select("audio_cache.dat");
      cacheService.load("Audio143963_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio143963.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheHandle = null;
    }
  };

  /**
   * Makes the time visible after stopping, because the blinker may have stopped while the label
   * was hidden.
   */
  private void resetBlink()
  {
    if (blinkRunner != null && currentTimeView != null)
    {
      blinkRunner.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink()
  {
    if (blinkRunner != null)
    {
      blinkRunner.start();
    }
  }

  /**
   * Runs when a bind from onStart or playTrack completes. It refreshes the controls, then runs any
   * pending autoplay, and finally updates the mode icons.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;

      updateSeekBar();

      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlink();
      }

      // If this playlist is still active in the service, use it
      if (playlist != null && audioService != null)
      {
        // A matching, non-empty service list is adopted so both sides share one object. A service
        // with no list or an empty one is given this list instead, and a service playing an
        // unrelated list keeps it.
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null && activePlaylist.size() != 0)
        {
          if (playlist.matches(activePlaylist))
          {
            playlist = activePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(activePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A pending autoplay waits for the first connection because playTrack needs a bound
        // service. As in the refresh, it never interrupts playback.
        if (autoPlayTrack >= 0)
        {
          // An explicit track plays only when the service is stopped, or paused on a different
          // list, so playback already running here is not restarted.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          // The plain flag starts track 0 without the stopped-or-paused check used for an explicit
          // track.
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    inPause = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Inflates the control strip, wires the buttons and list, restores dialog and title state from a
   * saved bundle and reads the autoplay track. It then obtains the playlist: from the manager's
   * pending broadcast while one is loading or expanding, from the saved file for expandable lists,
   * or built in memory from resource arrays otherwise.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio143963_activity_title);

    // The controls come from a ViewStub. If inflate returns null, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // recyclerView is later used without null checks, so the layout must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The field starts at 0xffffffff, and only that value is replaced by DefaultTitles' default
    // id.
    if (appNameResId == 0xffffffff) appNameResId = DefaultTitles.getDefaultId(this);
    boolean pausedOnOrientationChange;
    // Restores what onSaveInstanceState wrote, under the same keys, including LastBad7Html spelled
    // as it stands.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pausedOnOrientationChange = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
      {
        pausedOnOrientationChange = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      pausedOnOrientationChange = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Only refreshList and the service connection read and clear the flag.
    autoPlayPending = false;

    // While the manager is already loading or expanding, no new load is started. Its pending
    // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will supply the list.
    if (!Audio143963_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Select playlist only if there are items for it
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio143963_track_types, R.array.Audio143963_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Loads the saved file. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
        // which triggers an expansion.
        loadPlaylist(!showingTrackInfo && !pausedOnOrientationChange ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // Build the playlist in memory from the resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The key is used to store the last saved version of this playlist
        builder.name = "Audio143963/playlist_4";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
          R.array.Audio143963_track_files,
          R.array.Audio143963_track_titles,
          R.array.Audio143963_track_descriptions,
          R.array.Audio143963_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();

        // Include the playlist ID to track where the tracks come from
        resourceBuilder.playlistId = getClass().getName();

        playlist = resourceBuilder.build();

        refreshList();
      }
    }
    else
    {
      // After recreation these flags came from the bundle, so only a fresh start computes them
      // again.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio143963_track_types, R.array.Audio143963_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio143963_PlaylistManager.isExpanding(this))
      {
        // Show refreshing icon immediately if expanding playlist now
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }
    // 0xffffffff makes applyToolbarColors take the light colour from the toolbar theme.
    applyToolbarColors(0xffffffff);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Runs the action for the granted request code with the stored track. A denial or an unknown
   * code still clears the pending pair.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_RINGTONE_PERMISSION:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_ALARM_PERMISSION:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Back from the write-settings screen: if access is now granted and an action is pending, the
   * flow continues to the storage-permission step; otherwise the pending pair is cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == RESULT_CHECK_WRITE_SETTINGS_PERMISSION)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
        {
          setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks that storage is mounted, that the index is valid, that the item is not a live stream
   * and, for ringtones only, that the device has a phone. It then hands the item, the playlist
   * folder and the type to SetRingtoneService. Each failed check shows a long toast.
   */
  private void setRingtoneForTrack(int index, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null)
    {
      AudioItem item = null;
      if (playlist.isValidIndex(index))
      {
        item = playlist.getItem(index);
      }
      if (item != null)
      {
        // The live-stream message names the sound type through getRingtoneTypeName, like the
        // storage message above.
        if (item.source.isLiveStream())
        {
          String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }
        // A ringtone can only be set on a device with a phone
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for any type other than the three RingtoneManager constants this activity uses.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
      case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
      case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resId);
  }

  /**
   * Stores the pending action and asks for confirmation. Confirming opens the system
   * write-settings screen for this package, whose result arrives in onActivityResult.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
    pendingPermissionType = requestCode;
    pendingPermissionTrack = trackIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            // The settings screen is opened for a result so that onActivityResult can check
            // canWriteSettings again on return.
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            settingsIntent.setData(Uri.parse("package:com.mivorio.dev572857.app607068"));
            startActivityForResult(settingsIntent, RESULT_CHECK_WRITE_SETTINGS_PERMISSION);
            break;

          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  @Override
  public final void onTrackClick(int index)
  {
    // Negative indices are ignored, so only real rows start playback.
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item's id is the track index and its group id names the action: 6 is track info, the
   * three permission codes are the sound types and 4 is share. onContextItemSelected decodes the
   * pair.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with a phone, because setRingtoneForTrack
      // refuses ringtones otherwise.
      if (ringtoneAllowed && hasTelephony())
      {
        menu.add(REQUEST_WRITE_RINGTONE_PERMISSION, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(REQUEST_WRITE_NOTIFICATION_PERMISSION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(REQUEST_WRITE_ALARM_PERMISSION, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Moves share into the action bar or removes it. refreshMenuItem is kept only when refreshing is
   * possible, and progress requested before the menu existed is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInActionBar)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // needRefreshAction is set when the playlist is expandable, so lists built in memory lose the
    // refresh item.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Any swatch colour other than 0xffffffff tints the control strip background. The title colour
   * is applied to the controls in every case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor)
  {
    if (swatchColor != 0xffffffff)
    {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(titleColor);
  }

  /**
   * lightColor comes from the argument, or from the toolbar theme's text colour when the argument
   * is 0xffffffff. darkColor is the theme's inactive shade of it. Play, pause, previous, next,
   * title and time texts get the light colour, and the two mode indicators the dark one.
   */
  private void applyToolbarColors(int normalColor)
  {
    if (normalColor == 0xffffffff)
    {
      int toolbarResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarResourceId != 0)
      {
        Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarResourceId);
        lightColor = ThemeUtils.getTextColor(toolbarTheme);
      }
    }
    else
    {
      lightColor = normalColor;
    }

    // darkColor falls back to lightColor when the theme attribute is not set.
    darkColor = lightColor;
    int toolbarResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarResourceId != 0)
    {
      Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarResourceId);
      darkColor = ThemeUtils.getInactiveColor(toolbarTheme, lightColor);
    }

    // Controls use the light color, the mode indicators the dark one
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null)
    {
      playImage.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null)
    {
      pauseImage.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTextView = (TextView)findViewById(R.id.track_title);
    if (trackTextView != null)
    {
      trackTextView.setTextColor(lightColor);
    }
    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if (currentTimeTextView != null)
    {
      currentTimeTextView.setTextColor(lightColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null)
    {
      prevImage.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null)
    {
      nextImage.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
    {
      shuffleImage.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
    {
      repeatImage.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
    if (totalTimeTextView != null)
    {
      totalTimeTextView.setTextColor(lightColor);
    }
  }

  /**
   * Handles the toolbar menu. The repeat items act only when a playlist exists, and the shuffle
   * items leave result false, so they also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;

      // Share text prefers the service's now-playing title plus the URI of a remote current item.
      // Without a service track it describes this list's current item, and it finally falls back
      // to the app title.
      case R.id.share:
        String info = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            info = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (info.length() > 0)
            {
              info += " ";
            }
            info += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // describeTrack returns an empty string when the item has neither title nor URI, which
          // leads to the app-title fallback below.
          info = describeTrack(playlist.getCurrentItem());
        }
        if (info.length() == 0)
        {
          info = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, info);
        startActivity(shareIntent);
        result = true;
        break;

      // result stays false here, so the superclass handler also sees the selection.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        result = true;
        break;

      default:
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }


  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track index, the group id the action
    int playlistIndex = item.getItemId();
    // Items with id -1 are not track rows and go to the superclass.
    if (playlistIndex == -1)
    {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Group 6 shows the progress dialog first. onPrepareDialog for that dialog starts the metadata
    // fetch for pendingTrackInfoItem.
    if (groupId == 6)
    {
      // Show track info
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(playlistIndex);
        if (audioItem != null)
        {
          pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId)
    {
      // Each sound type checks write-settings access first. With access, the storage step runs
      // now; without it, the system screen opens and onActivityResult resumes.
      case REQUEST_WRITE_RINGTONE_PERMISSION:
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(REQUEST_WRITE_RINGTONE_PERMISSION, playlistIndex);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, playlistIndex);
          }
        }
        break;
      case REQUEST_WRITE_NOTIFICATION_PERMISSION:
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, playlistIndex);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, playlistIndex);
          }
        }
        break;
      case REQUEST_WRITE_ALARM_PERMISSION:
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(REQUEST_WRITE_ALARM_PERMISSION, playlistIndex);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_WRITE_ALARM_PERMISSION, playlistIndex);
          }
        }
        break;

      // Group 4 shares one row's description, falling back to the app title when describeTrack
      // gives nothing.
      case 4:
        if (shareAllowed)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null)
            {
              String info = describeTrack(audioItem);
              if (info.length() == 0)
              {
                info = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, info);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;

      // Builds a play intent for the service and a load intent for the saved playlist, and wraps
      // both in PendingIntents with fresh request codes. The cache then downloads and uses the
      // play intent as its result. Downloadable, non-stream items only.
      case 11: // Download and play
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
          {
            // Each PendingIntent gets its own request code from IdGenerator, so earlier download
            // requests are not replaced by this one.
            int downloadId = IdGenerator.next();
            Playlist downloadPlaylist = playlist;
            String fileTitle = audioItem.title;
            Intent downloadIntent = new Intent("com.mivorio.dev572857.app607068.audio.action.PLAY", null, this, AudioService.class);
            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", playlistIndex);
            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
            if (downloadPlaylist != null)
            {
              downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_ID", downloadPlaylist.id);
            }
            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_MANAGER_PREFIX", Audio143963_PlaylistManager.getActionPrefix());
            if (fileTitle != null && !fileTitle.isEmpty())
            {
              downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.TITLE", fileTitle);
            }
            Intent loadIntent = Audio143963_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
            downloadIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent resultIntent = PendingIntent.getService(this, downloadId, downloadIntent, 0);
            if (resultIntent != null)
            {
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD service intent with autoplay on.
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri, false, true, resultIntent);
              }
              else
              {
                Intent cacheIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT", resultIntent);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Like download and play but without autoplay, again limited to downloadable, non-stream
      // items.
      case 12: // Download
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
          {
            if (cacheService == null)
            {
              Intent cacheIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
            else
            {
              cacheService.download(audioItem.uri);
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; without it the selection does nothing.
      case 13: // Cancel download
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      // Both groups play the chosen row, as a tap on the row does.
      case 14:
      case 15:
        playTrack(playlistIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the row is the current track of the list the service is
      // playing.
      case 16: // Pause
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17: // Stop
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Restart seeks to 0 only when the row is playing here. Either way, a bound cache service
      // gets the row's URI priority set to 0, and the rows redraw if anything changed.
      case 18: // Restart from the beginning
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          // isCurrentIndex compares with this list's index, which matches the service's position
          // only while the service plays this list.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setItemPriority(playlist.getUri(playlistIndex), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemPriority(playlist.getUri(playlistIndex), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Without a bound cache service, the delete goes out as a DELETE service intent instead.
      case 19: // Delete from cache
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null)
          {
            if (cacheService == null)
            {
              Intent cacheIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
            else
            {
              cacheService.delete(audioItem.uri);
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
   * Dispatches the control buttons by view id. Every button except the mode indicators returns
   * once handled.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
        // Play hands this list to the service and starts it at the list's current index, or at 0
        // without a list.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        return;
      }

      if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return;
      }

      if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return;
      }

      // Previous and next drive the service only when it plays this list. Otherwise they only move
      // this list's current index and redraw the rows.
      if (viewId == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }

      if (viewId == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      }

      if (viewId == R.id.indicator_shuffle)
      {
        // Toggles from the stored default, not from the playlist field.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        return;
      }

      if (viewId == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode currentValue = getSavedRepeatMode();
        // Cycle through the repeat modes
        switch (currentValue)
        {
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
  }

  /**
   * The scroll row and player state are saved on every pause.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    savePlaybackState();
    inPause = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Only for expandable lists: refreshes the ad, then expands again if the manager's last status
   * was EXPANDED, or reloads with a one-day limit if it was SAVED. Other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio143963_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves what onCreate reads back: the info dialog's state and contents, its scroll offset when
   * the dialog view exists, the refresh flags and the title text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    // The key must match the one read in onCreate exactly.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds the services, registers the three local receivers if they are not
   * registered and brings the controls up to date.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The audio service is bound at most once per start, guarded by both flags. The cache service
    // is bound on every start and unbound in onStop.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev572857.app607068.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Connecting starts CacheSyncTask through cacheConnection, so the cache is reconciled on each
    // start.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    updateSeekBar();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
   * receivers and drops cached views so the next start looks them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Skipped while the manager is saving or expanding, since its own save will write the file.
    if (playlistExpandable && !Audio143963_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind that has not connected yet is undone too, so the next onStart binds again.
    if (serviceBound || bindRequested)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Unbound on every stop, because onStart binds it on every start.
    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared so setTrackTitle and updateSeekBar look the views up again after restarting.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * Cancels any metadata fetch and stops the blinker before the activity is torn down, then drops
   * the service reference.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    blinkRunner.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Dialog 2 fills the info view; dialog 3 starts the fetch for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, stream, description) shows its heading, line and text
    // only when its text is non-empty, and hides all three otherwise.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          // An empty title shows the track_has_no_title text instead.
          String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
          titleView.setText(titleText);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the saved scroll position
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after the dialog has laid out the new text,
            // restoring the offset saved across recreation.
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // A null pending item means nothing to fetch, and the progress dialog is removed at the end.
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null)
      {
        // Live streams query stream info unless this URI failed last time. In that case the dialog
        // opens with empty stream info.
        if (audioItem.source.isLiveStream())
        {
          if (isNewHtml(audioItem.uri))
          {
            pendingTrackInfoItem = audioItem;
            MetadataTask.Listener<ShoutcastInfo> streamInfoHandler = new MetadataTask.Listener<ShoutcastInfo>()
            {
              @Override
              public void onTrackInfo(ShoutcastInfo result)
              {
                // A null result means the lookup failed. The dialog still opens, with only the
                // item's title and description.
                if (result == null)
                {
                  // The failing url is remembered, so the next request skips it.
                  lastBadHtml = audioItem.uri;
                }
                showTrackInfo(audioItem, result);
              }
            };

            StreamInfoTask task = new StreamInfoTask(streamInfoHandler);
            trackInfoTask = task;
            task.execute(new String[] {audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }

        // Other items read tag metadata: assets through a file descriptor, everything else by URI,
        // with the same handler for both.
        pendingTrackInfoItem = audioItem;
        MetadataTask.Listener<TrackInfo> metadataHandler = new MetadataTask.Listener<TrackInfo>()
        {
          @Override
          public void onTrackInfo(TrackInfo result)
          {
            String title = null;
            String album = null;
            String artist = null;
            String trackYear = null;
            if (result != null)
            {
              title = result.title;
              album = result.album;
              artist = result.artist;
              trackYear = result.year;
            }

            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);

            // The title falls back to the item's own title when the tags have none.
            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = trackYear;
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };

        if (audioItem.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(metadataHandler);
          trackInfoTask = task;

          try
          {
            String name = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For example, folder audio and URI a.mp3 give audio/a.mp3. With a null or empty
            // folder, the URI is used alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          }
          catch (IOException ex)
          {
            // An asset that cannot be opened still shows the dialog, posted, with only the item's
            // own title and description.
            ex.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  showTrackInfo(audioItem, ShoutcastInfo.empty());
                }
              });
            }
            return;
          }
        }

        FileInfoTask task = new FileInfoTask(metadataHandler);
        trackInfoTask = task;
        task.execute(new String[] {audioItem.uri});
        return;
      }

      // Posted so the removal happens after this prepare call has finished.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Creates the two dialogs that showDialog asks for by id.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      // Inflates the info layout into trackInfoView, which onPrepareDialog and onSaveInstanceState
      // read. Closing the dialog by button or cancel clears showingTrackInfo.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            showingTrackInfo = false;
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        };

        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, listener)
          .setOnCancelListener(cancelListener)
          .create();

      // An indeterminate progress dialog. Cancelling it stops the running fetch and forgets the
      // pending item.
      case 3:
        // Show progress dialog for track info
        DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // With no running task, cancelling only dismisses the dialog.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        };

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(progressCancelListener);
        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat defaults each time the
   * menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        // Any mode other than ONE_TRACK and ALL_TRACKS leaves the off entry checked.
        switch (getSavedRepeatMode())
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
}
