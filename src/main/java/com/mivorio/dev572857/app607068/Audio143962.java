/*
 * Runs an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, seek, shuffle and repeat choices to a bound playback service through
 * intents and direct calls. onStart binds the playback and cache services and registers three
 * local broadcast receivers, and onStop undoes each of these, so the two must stay paired. The
 * playlist field is handed to the service, is swapped for the service's copy when the two match,
 * and is replaced by the playlist manager's loaded or expanded playlist, after which the service,
 * the list and the mode indicators are synced again. Per-track context actions set a track as a
 * ringtone, notification or alarm sound after settings and storage grants, share it, cache or
 * download it, or fetch its metadata into a dialog. A background task reconciles the cache
 * service's entries with the files on disk and the current playback state.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio143962 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Ids for the two managed dialogs. 3 is the spinner shown while a metadata task runs; its
	 * onPrepareDialog starts the task, and the task's callback removes it and shows 2, which lists
	 * the gathered track info.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is sent to the playlist manager as the age limit
	 * for the saved playlist in onCreate and onRestart; onCreate sends 0 instead when track info
	 * is about to be shown.
	 */
	private static final long onRestartLoadMaxAgeMilliseconds = 1 * 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state so the
	 * title survives recreation, and it is compared with the no_track string to decide whether the
	 * title is replaced or cleared.
	 */
	private String statusText;
	/**
	 * trackInfoScrollY is the scroll offset of the info dialog's scroll view; it is reset to 0
	 * whenever new info is gathered and restored from the saved state after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. The metadata callbacks fill these, onSaveInstanceState
	 * writes them and onCreate reads them back, so the dialog can be refilled after a rotation; an
	 * empty or null value hides its whole section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Tells onPrepareDialog whether to fill the info dialog and onSaveInstanceState whether to
	 * record its scroll offset; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private int swatchColor;

	/**
	 * -1 means not looked up yet; onCreate fills it from DefaultTitles, and both share paths use
	 * it for the fallback message when no track text can be built.
	 */
	int appNameResId = -1;

	private AudioService audioService;
	private CacheHandle serviceHandle;
	/**
	 * On connect, stores the service, refreshes the controls and starts the pause blink if the
	 * service is paused on this playlist. Then it reconciles playlists: a service with no or an
	 * empty playlist takes the activity's, while a matching service playlist replaces the
	 * activity's copy and the adapter's, so both sides work on one object. Any pending auto-play
	 * runs last, after the playlist is settled.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateSeekBarAndControls();

			// Start the blink timer if needed.
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.start();
					}
				}
			}

			// Synchronize service playlist with activity playlist.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// Service has no playlist. Share the activity playlist with it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(currentPlaylist))
				{
					// Switch to the service playlist.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter is pointed at the same object the service now holds, so rows
					// read the service's current index and state.
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
					if (adapter != null)
					{
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A track index from the launch intent wins over the generic pending auto-play. It
				// is reset to -1 so it plays only once per launch. As in the refresh, it never
				// interrupts playback.
				if (autoPlayTrack >= 0)
				{
					// Example: AutoPlayTrack is 3 and the service is paused on a different
					// playlist, so track 3 plays; if it is paused on this playlist, nothing plays,
					// but the index is still reset to -1.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Both indicators read the saved preferences first, so they show the stored choice
			// rather than whatever the service was last using.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	/**
	 * On connect, selects and loads the named cache data files, then starts CacheSyncTask to
	 * reconcile cache entries with the playlist; onStop cancels that task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;

			audioCacheService.select("audio_cache.dat");
			audioCacheService.load("Audio143962_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio143962.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceHandle = null;
		}
	};

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
	 * bind that has not yet connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Feature switches read when building the track context menu and again when handling its
	 * items; the ringtone item is also offered only when hasTelephony is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * playlistExpandable means the resource playlist must be expanded by the playlist manager
	 * service instead of built in place. autoPlayPending asks for track 0 to start once both the
	 * playlist and the service exist; it is cleared after one attempt.
	 */
	private boolean playlistExpandable, autoPlayPending, retainingInstance;
	/**
	 * refreshMenuItem is non-null only when refreshNeeded was true as the menu was created.
	 * progressStartPending records a request to show the refresh action made before the menu
	 * existed; onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshNeeded;
	private boolean progressStartPending;

	/**
	 * State the blinker applies on its next tick; each tick flips it, so the current time view
	 * alternates between visible and invisible while playback is paused. stopBlink sets the view
	 * visible again.
	 */
	private boolean blinkVisible = false;
	private Blinker blinkController = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and time label once and reposts itself after 1000 ms only while the
	 * service reports playing, so the loop ends by itself on pause or stop. A position of -1 means
	 * no position, and the label then shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Only post an update if the track is playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private ImageButton playButton, pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 in both fields means no sound-setting request is waiting for a grant.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Defaults used until applyThemeColors runs; the active color tints the buttons, text and
	 * enabled indicators, the inactive color tints indicators whose mode is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private LocalBroadcastManager broadcastManager;

	private int lastRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack launch extra, -1 for none. Whichever of
	 * onServiceConnected and refreshAdapter first sees both a playlist and a service uses it once
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private CacheSyncTask cacheSyncTask;

	/**
	 * pendingTrackItem is the track whose metadata is being fetched, saved as a parcelable so a
	 * recreation during the spinner still knows which track it was. metadataTask is the running
	 * fetch; onDestroy and a cancelled spinner cancel it.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	private View trackInfoView;

	// Only retry if it's new.
	volatile String lastBadHtml;

	/**
	 * Reuses a single Toast, so rapid messages replace the shown text instead of queuing one toast
	 * each; null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only switches the tint to the active color and keeps the current drawable;
	 * SEQUENTIAL and any other value reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the activity playlist and on the service's playlist, shuffling each when
	 * the mode is SHUFFLE. The service copy is not shuffled a second time when sharesOrderWith
	 * reports it shares order with the activity playlist that was just shuffled. The name is
	 * stored under PLAYLIST_MODE, where loadShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist current = audioService != null ? audioService.getPlaylist() : null;
		if (current != null)
		{
			current.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !current.sharesOrderWith(playlist))
				{
					current.shuffle();
				}
			}
		}

		updateShuffleIndicator(value);

		// Save in preferences.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS both use the plain repeat
	 * drawable and differ only by the inactive or active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode rather than through its playlist's
	 * field, unlike the shuffle path; the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(value);
		}

		if (playlist != null)
		{
			playlist.repeatMode = value;
		}

		updateRepeatIndicator(value);

		// Save in preferences.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created first because onStart registers and onStop unregisters every receiver through
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio143962_activity_title);

		// Music controls layout is defined in a separate file.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout instead
			// of taking one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields because updatePlayPauseButtons toggles their visibility; it
		// looks them up again itself when a field is null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: playTrack, refreshAdapter and the receivers call
		// getAdapter on this field without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = DefaultTitles.getDefaultId(this);
		}

		// True when the saved state shows the info dialog open or a metadata fetch in progress; in
		// that case the playlist load below asks for a maximum age of 0.
		boolean tryGettingTrackInfo;

		if (savedInstanceState != null)
		{
			tryGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = tryGettingTrackInfo;

			// These keys must match the ones written in onSaveInstanceState; missing strings read
			// as null and the scroll offset defaults to 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means the spinner was up at save time; keeping it lets the
			// spinner's onPrepareDialog start the fetch again for the same track.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				tryGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restored before the playlist branch below, which recomputes refreshNeeded and
			// playlistExpandable only when there is no saved state or when the manager is idle.
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			tryGettingTrackInfo = false;
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still loading or expanding, nothing new is requested, and the spinner
		// shows if it is expanding. Otherwise the resource playlist is loaded or built directly.
		if (Audio143962_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// refreshNeeded follows expandability, so the refresh menu item is offered only
				// for a playlist that the manager expands.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio143962_track_types, R.array.Audio143962_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio143962_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		} else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio143962_track_types, R.array.Audio143962_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Don't accept a cached playlist when track info is about to be shown.
				long maxAge = showingTrackInfo || tryGettingTrackInfo ? 0 : onRestartLoadMaxAgeMilliseconds;
				// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
				// the receiver start an expansion.
				loadPlaylist(maxAge);
			} else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays.
				// Shuffle and repeat come from the saved preferences so the list opens in the last
				// chosen modes, and the playlist id is this class's name, the same values
				// expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio143962/playlist_3";
				builder = builder.addTracks(this, R.array.Audio143962_track_files, R.array.Audio143962_track_titles,
						R.array.Audio143962_track_descriptions, R.array.Audio143962_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				// audioService is still null in onCreate because binding starts in onStart, so
				// refreshAdapter only sets up the list here and auto-play is left to
				// onServiceConnected.
				refreshAdapter();
			}
		}

		// Make changes in volume change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner ad.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's colors, since no swatch color is known yet;
		// onToolbarSwatchReady calls this again later.
		applyThemeColors(-1);
	}

	/**
	 * -1 takes the active color from the text color of the toolbar theme, leaving the previous
	 * value if no theme is set; any other value is used directly. The inactive color starts equal
	 * to the active one and is derived from it when a toolbar theme exists. The buttons and time
	 * texts get the active color, and both indicators get the inactive one until their update
	 * methods retint them.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1) // No color given. Use the toolbar theme's primary color.
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else
		{
			activeColor = swatchColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Supplies audio_main, whose views onCreate looks up right after super.onCreate.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reads listIndex from this activity's own preferences (getPreferences, not the shared file
	 * from getPrefs) and scrolls there; when nothing was saved the default 0 scrolls to the top.
	 */
	private void restoreListIndex()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				// Scroll to last scroll position. May be 0.
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
	 * together with the playlist's player state and current index. It runs on pause and before a
	 * manual refresh so the list reopens at the same row.
	 */
	private void saveListState()
	{
		if (layoutManager == null)
		{
			return;
		}

		int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentPosition == RecyclerView.NO_POSITION)
		{
			currentPosition = 0;
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", currentPosition);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only expandable playlists act here. An EXPANDED status starts a new expansion and returns; a
	 * SAVED status reloads the file with the one-day limit; any other status leaves the playlist
	 * as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio143962_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(onRestartLoadMaxAgeMilliseconds);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here rather than in onStop means the row is stored whenever the activity leaves
		// the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The scroll offset is captured from the dialog's
	 * scroll view only while the info dialog is shown; otherwise the key is absent and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save HTML that failed to find metadata.
		outState.putString("LastBad7Html", lastBadHtml);

		// Save track info UI that has loaded.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * True only when the bound service is playing a playlist that matches this activity's
	 * playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Gives the manager an empty playlist built with the same name, modes and id as onCreate uses
	 * (no tracks are added here), then starts the EXPAND action. The intent names the four
	 * resource arrays to build tracks from and the JSON file to save to afterwards. The result
	 * arrives as PLAYLIST_EXPANDED; the refresh action stays shown until that broadcast, an
	 * ERROR_EXPANDING status or onStop.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio143962_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio143962/playlist_3";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio143962_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143962_track_files);
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143962_track_titles);
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143962_track_descriptions);
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143962_track_types);
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143962_playlist.json");
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * The shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list row and player
	 * state live in getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev572857.app607068.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: saved preference, then the activity playlist, then the service, then SEQUENTIAL.
	 * Since loadShuffleMode supplies SEQUENTIAL when the key is missing, the later fallbacks are
	 * used only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			// Preferences not available. Use activity playlist value, the service value or the default.
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			// Preferences not available. Use activity playlist value, the service value or the default.
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * A missing key yields SEQUENTIAL; a stored string that names no enum constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Load from preferences.
		SharedPreferences preferences = getPrefs();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Load from preferences.
		SharedPreferences preferences = getPrefs();
		// Same rule as loadShuffleMode: a missing key gives OFF, and an unknown stored name makes
		// valueOf throw.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding; then the cache sync is cancelled, both services are unbound and all three
	 * receivers are unregistered and nulled so onStart registers fresh ones. titleView and seekBar
	 * are dropped so they are looked up again on the next update.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio143962_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart binds the cache service every time, so it is unbound every time here.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// Also clears progressStartPending, so a spinner requested before stopping is not replayed
		// by the next menu creation.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the fetch and stopping the blinker keeps their callbacks from running against
		// the destroyed activity; audioService is dropped last.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackItem = null;
		blinkController.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Passes the playlist through the manager's static current-playlist slot and asks the manager
	 * to write it to the JSON file; loadPlaylist reads that same file back.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.action.SAVE", null, this,
				Audio143962_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143962_playlist.json");
		Audio143962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered in progressStartPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else
		{
			progressStartPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	/**
	 * Creates the adapter on first use, else hands it the new playlist, then restores the scroll
	 * row. With both a playlist and a service, an explicit autoPlayTrack wins over
	 * autoPlayPending, and both are cleared after one attempt whether or not playback started.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143962));
		} else
		{
			// Update the playlist before restoring the list index, since the item count may change.
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
				// Auto-play only happens when the service is stopped, or when it is paused on a
				// different playlist. A paused track of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for ringtones; the first failing check shows a toast and returns. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 * getSoundTypeName throws for a type other than the three RingtoneManager constants.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// Check if external storage is available.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selection = null;
		if (playlist.isValidIndex(trackIndex))
		{
			selection = playlist.getItem(trackIndex);
		}

		if (selection == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selection.source.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM", selection);
		intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, for example on
	 * a Wi-Fi-only tablet, reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int type)
	{
		int messageId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(messageId);
	}

	/**
	 * Asks the manager to load the JSON file, passing maxAgeMilliseconds as the age limit;
	 * onCreate sends 0 when track info is about to be shown and 86,400,000 otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Load playlist from file.
		Intent intent = new Intent("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.action.LOAD", null, this,
				Audio143962_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME", "Audio143962_playlist.json");
		intent.putExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Play always hands the activity playlist to the service and starts it at the playlist's
	 * current index, or 0 without a playlist. Prev and next go through the service only while it
	 * plays this playlist; otherwise they move the activity playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		switch (v.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", selectedIndex);
					intent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL is treated as on, so the tap turns shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (getRepeatMode())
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
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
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
		} else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when a refresh is possible; a spinner requested before the
		// menu existed is shown now that the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				showRefreshAction();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A swatch color of -1 leaves the controls' background unchanged. The primary color is passed
	 * through, so a primary of -1 makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsContainer != null)
			{
				musicControlsContainer.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	/**
	 * Re-checks the submenu items each time the menu opens, since the modes may have changed from
	 * the indicators; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the Off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update checked indicator based on current shuffle and repeat modes.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int repeatIndicatorId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						repeatIndicatorId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatIndicatorId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = submenu.findItem(repeatIndicatorId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that leave eventHandled false, such as the shuffle choices or repeat choices without a
	 * playlist, are also passed to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				} else
				{
					eventHandled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				} else
				{
					eventHandled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				} else
				{
					eventHandled = false;
				}
				break;

			// Prefers the service's now-playing text followed by the URI of a remote current item;
			// without a service track it builds the text from the activity playlist's current
			// item, and it falls back to the app title. Example: title "Song" and remote URI u
			// give listening_to("Song") + " " + u.
			case R.id.share:
			{
				// Create intent to share what is playing.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				eventHandled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				eventHandled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				eventHandled = false;
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				eventHandled = true;
				break;
			}

			default:
				eventHandled = false;
				break;
		}

		return eventHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the playback service with a START intent unless a bind is live or pending, always
	 * binds the cache service, and registers each of the three receivers only if it is not
	 * registered yet, then refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startIntent = new Intent("com.mivorio.dev572857.app607068.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			// Create and register a broadcast receiver that gets updates from the media service.
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev572857.app607068.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updateSeekBarAndControls();
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite() is in API 23. Earlier versions need no grant.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index first so the list and the saved state follow the tap.
	 * Nothing is sent without an adapter item or a service. If the service is not bound yet, the
	 * same play intent is also used to bind, and the connection callback refreshes the controls.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", position);

			startService(intent);
			// With titleView null, updateSeekBarAndControls replaces the title with the service's
			// now-playing text.
			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBarAndControls();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio143962_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then appends the URI for
	 * remote items. Examples: artist B, year 1999 and no album give "A (B, 1999)"; only a year
	 * gives "A (1999)"; no title gives just the URI. The text is wrapped in listening_to, and an
	 * empty result stays empty so callers can fall back.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					} else
					{
						if (!hasAlbum)
						{
							if (hasYear)
							{
								title += year;
							}
						} else
						{
							title += album;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
					}

					title += ")";
				}

				if (audioItem.isRemote())
				{
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else
				{
					text = title;
				}
			} else
			{
				String path = audioItem.uri;
				if (path != null && path.length() > 0)
				{
					text = audioItem.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu item id carries the track index and the group id carries the action.
		// See onCreateTrackContextMenu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Groups 1 to 3 need the settings grant first: if it is already held the storage step
			// starts directly, otherwise the settings screen opens and onActivityResult with code
			// 50 continues to the storage step.
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, trackIndex);
					} else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2: // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, trackIndex);
					} else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3: // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, trackIndex);
					} else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			// A null track shows an error toast and sends no intent.
			case 4: // Share
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							String message = buildNowPlayingText(track);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, DefaultTitles.getTitle(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Stores the track, then showing the spinner triggers its onPrepareDialog, which
			// starts the fetch.
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						pendingTrackItem = track;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Builds a play intent for this track carrying the playlist id, the manager's action
			// prefix, the title and a PendingIntent to reload the playlist file, and wraps it in a
			// PendingIntent. The cache service receives it with the download request; without a
			// bound cache service the same request goes out as a DOWNLOAD intent with AUTOPLAY
			// set. Each PendingIntent gets a fresh request code from IdGenerator so it does not
			// share identity with another one.
			case 11: // Add to cache
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.source.isLiveStream())
					{
						int playIntentId = IdGenerator.next();

						Playlist trackPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev572857.app607068.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev572857.app607068.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
						if (trackPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_ID", trackPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_MANAGER_PREFIX", Audio143962_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev572857.app607068.extra.TITLE", title);
						}
						Intent loadIntent = Audio143962_PlaylistManager.createLoadIntent(this, "Audio143962_playlist.json");
						playIntent.putExtra("com.mivorio.dev572857.app607068.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
							} else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Live streams and non-downloadable tracks are skipped without a message.
			case 12: // Download
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.source.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false);
							startService(serviceIntent);
						} else
						{
							audioCacheService.download(track.uri);
						}
					}
				}
				break;

			case 13: // Cancel
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14: // Play
			case 15: // Resume
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service is on this playlist and the chosen row is
			// its current track.
			case 16: // Pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the current track of the playing playlist, the service seeks to 0; in both
			// branches the cache item's priority is set to 0 when the cache is bound, and the list
			// is redrawn only if something changed.
			case 18: // Start from beginning
				if (audioService != null && playlist != null)
				{
					boolean needRefresh = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						needRefresh = true;
					}

					if (needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Without a bound cache service the delete request is sent as a DELETE intent instead
			// of a direct call.
			case 19: // Delete from cache
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev572857.app607068.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", track.uri);
							startService(serviceIntent);
						} else
						{
							audioCacheService.delete(track.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState
				// can read its scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Clearing the flag on OK or cancel keeps a later save from
								// marking the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancels the fetch and removes the dialog so the next request creates a
						// fresh spinner; nothing happens when no task exists.
						if (metadataTask != null)
						{
							// Cancel the running task so it won't show track info later.
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Fills each section from the trackInfo fields and hides the heading, line and
				// text of every empty one; a null or empty title shows the track_has_no_title
				// placeholder.
				if (showingTrackInfo && trackInfoView != null)
				{
					View artistHeadingControl, artistLineControl, albumHeadingControl, albumLineControl;
					View yearHeadingControl, yearLineControl;
					View shoutcastHeadingControl, shoutcastLineControl;
					View descriptionHeadingControl, descriptionLineControl;

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					artistHeadingControl = trackInfoView.findViewById(R.id.artist_heading);
					artistLineControl = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingControl != null)
						{
							artistHeadingControl.setVisibility(View.VISIBLE);
						}
						if (artistLineControl != null)
						{
							artistLineControl.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeadingControl != null)
						{
							artistHeadingControl.setVisibility(View.GONE);
						}
						if (artistLineControl != null)
						{
							artistLineControl.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					albumHeadingControl = trackInfoView.findViewById(R.id.album_heading);
					albumLineControl = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingControl != null)
						{
							albumHeadingControl.setVisibility(View.VISIBLE);
						}
						if (albumLineControl != null)
						{
							albumLineControl.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (albumHeadingControl != null)
						{
							albumHeadingControl.setVisibility(View.GONE);
						}
						if (albumLineControl != null)
						{
							albumLineControl.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					yearHeadingControl = trackInfoView.findViewById(R.id.year_heading);
					yearLineControl = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingControl != null)
						{
							yearHeadingControl.setVisibility(View.VISIBLE);
						}
						if (yearLineControl != null)
						{
							yearLineControl.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (yearHeadingControl != null)
						{
							yearHeadingControl.setVisibility(View.GONE);
						}
						if (yearLineControl != null)
						{
							yearLineControl.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					shoutcastHeadingControl = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLineControl = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingControl != null)
						{
							shoutcastHeadingControl.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineControl != null)
						{
							shoutcastLineControl.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (shoutcastHeadingControl != null)
						{
							shoutcastHeadingControl.setVisibility(View.GONE);
						}
						if (shoutcastLineControl != null)
						{
							shoutcastLineControl.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					descriptionHeadingControl = trackInfoView.findViewById(R.id.description_heading);
					descriptionLineControl = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingControl != null)
						{
							descriptionHeadingControl.setVisibility(View.VISIBLE);
						}
						if (descriptionLineControl != null)
						{
							descriptionLineControl.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// content; the offset is restored only when the description
								// section is shown.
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
					} else
					{
						if (descriptionHeadingControl != null)
						{
							descriptionHeadingControl.setVisibility(View.GONE);
						}
						if (descriptionLineControl != null)
						{
							descriptionLineControl.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GET_TRACK_INFO:
			{
				// Picks a fetch by track kind: live streams use StreamInfoTask unless the same URI
				// failed last time, assets open a descriptor under the playlist folder, and
				// anything else uses FileInfoTask. With no pending item, removing the spinner is
				// posted so it happens after this preparation finishes.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem == null)
				{
					// Nothing to get info for.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
					break;
				}

				if (trackItem.source.isLiveStream())
				{
					if (isNewBadHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						MetadataTask.Listener<ShoutcastInfo> streamInfoCallback = new MetadataTask.Listener<ShoutcastInfo>()
						{
							@Override
							public void onTrackInfo(ShoutcastInfo metadata)
							{
								if (metadata == null)
								{
									// Recording the URI on a null result makes the next request
									// for the same stream skip the fetch and show the track's
									// description with empty stream info.
									lastBadHtml = trackItem.uri;
								}
								showTrackInfo(trackItem, metadata);
							}
						};

						StreamInfoTask task = new StreamInfoTask(streamInfoCallback);
						metadataTask = task;
						task.execute(new String[]{trackItem.uri});
						break;
					}

					// Metadata didn't come last time. Show what is known.
					showTrackInfo(trackItem, ShoutcastInfo.empty());
					break;
				}

				pendingTrackItem = trackItem;
				MetadataTask.Listener<TrackInfo> fileInfoCallback = new MetadataTask.Listener<TrackInfo>()
				{
					@Override
					public void onTrackInfo(final TrackInfo metadata)
					{
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
									String lineSeparator = System.getProperty("line.separator");
									if (metadata != null && metadata.title != null && metadata.title.length() > 0)
									{
										trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.title;
									} else
									{
										trackInfoTitle = trackItem.title;
									}
									trackInfoArtist = metadata != null ? metadata.artist : "";
									trackInfoAlbum = metadata != null ? metadata.album : "";
									// A missing year shows as an empty string.
									trackInfoYear = metadata == null || metadata.year == null ? "" : metadata.year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (trackItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(fileInfoCallback);
					metadataTask = task;
					try
					{
						String path = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the uri as it is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e)
					{
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							});
						}
					}
					break;
				}

				FileInfoTask task = new FileInfoTask(fileInfoCallback);
				metadataTask = task;
				task.execute(new String[]{trackItem.uri});
				break;
			}
		}
	}

	/**
	 * Shared end step for stream fetches: clears the task state and, on the handler, swaps the
	 * spinner for the info dialog. ShoutcastInfo.empty() is compared by reference, so any other
	 * object is treated as real data; the summary lists online status, current and unique
	 * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are emptied
	 * because streams supply none here.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo)
	{
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcastSummary;
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : trackItem.title;
						shoutcastSummary = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator +
								getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator +
								getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
					} else
					{
						trackInfoTitle = trackItem.title;
						shoutcastSummary = "";
					}

					trackInfoShoutcast = shoutcastSummary;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * A null URL is never new, so a stream without a URI is never fetched and goes straight to the
	 * empty info.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Asks the cache for the file's full path and checks the file system; false without a bound
	 * cache or without a file name.
	 */
	private boolean doesCachedFileExist(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Makes the service use the newly loaded playlist, keeping its current track when the playlist is the same.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers set the playlist field to newPlaylist first. If the service copy's current index
		// still points at the playing item, that index is reused; otherwise the playing item is
		// looked up in the new list, first as an item and then by URI. Example: the service plays
		// X while its copy's index is -1, and the new list has X at 6, so index 6 is set. A
		// service on an unrelated playlist is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verify();
				if (!servicePlaylist.isEquivalent(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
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
						} else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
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
	 * Item ids carry the row position and group ids the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), which onContextItemSelected reads back. Nothing is added
	 * for an invalid position, and the info item needs a non-null track.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call. While the service plays this playlist it sets the
	 * maximum to the duration, shows position and total (0:00 for -1), reposts the one-second
	 * progress loop if playing, installs the seek listener and updates play and pause. Otherwise
	 * it resets the bar, times and title to the no-track state, stops the blink and redraws the
	 * list.
	 */
	private void updateSeekBarAndControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown one only when no view is cached,
					// nothing was set, or the placeholder is showing, so an error message already
					// shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentTimeText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTimeText(currentTimeText);

					int trackDuration = audioService.getDuration();
					String trackDurationText = trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00";

					setTotalTimeText(trackDurationText);

					// Only post an update if the track is playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else
				{
					seekBar.setProgress(0);
				}

				// Seek when the user moves the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
					{
						// User drags seek the service only while it still plays this playlist; the
						// time label follows the thumb either way.
						if (isFromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing until the time view has been looked up, since the blinker only ever changes
	 * that view.
	 */
	private void stopBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only when the service is playing and
	 * is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound purposes set in requestStoragePermission; on a grant,
		// pendingTrackIndex selects the track. The pending pair is reset afterwards for every
		// code, including a denial or an empty result.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The request code chooses the sound type.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestStoragePermission(int purpose, int trackIndex)
	{
		// pendingRequestCode holds the purpose (1 ringtone, 2 notification, 3 alarm) and
		// pendingTrackIndex the track index. They are used as the request code and index after
		// the asynchronous grant.
		pendingRequestCode = purpose;
		pendingTrackIndex = trackIndex;
		// When the permission is already held, setAsSound runs at once and the pair is cleared;
		// otherwise the answer arrives in onRequestPermissionsResult under the purpose as request
		// code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show explanation to user - let them cancel.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio143962.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// No explanation needed - request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					purpose);
			return;
		}

		// Previously granted.
		switch (purpose)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50; declining or
	 * cancelling the dialog clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int purpose, int trackIndex)
	{
		pendingRequestCode = purpose;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev572857.app607068"));
								startActivityForResult(intent, 50);

								// Next step happens in onActivityResult().
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The outcome is decided by canWriteSettings, not by resultCode; on success the saved
		// purpose and track move on to the storage step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// The user granted access. Continue with the original request.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same container as onCreate.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev572857.app607068.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's playlist, reapply the saved modes, sync the
	 * service and refresh the list and indicators. LOADED also writes the playlist back, updates
	 * the controls and restarts the pause blink; EXPANDED hides the refresh action. NOT_LOADED
	 * starts an expansion, and an ERROR with status ERROR_EXPANDING hides the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean autoStartService = true;
				// Evaluated before the playlist field is replaced. Since && binds tighter than ||,
				// this is false when there is no service or when the service has a playlist that
				// does not match the old activity playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					autoStartService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// getCurrentPlaylist hands over the loaded playlist. The saved shuffle and repeat
				// preferences override whatever the file contained.
				Playlist takenPlaylist = Audio143962_PlaylistManager.getCurrentPlaylist();
				if (takenPlaylist != null)
				{
					playlist = takenPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (autoStartService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBarAndControls();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoStartService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					autoStartService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist takenPlaylist = Audio143962_PlaylistManager.getCurrentPlaylist();
				if (takenPlaylist != null)
				{
					playlist = takenPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoStartService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
				return;
			}

			// Only the ERROR broadcast reaches this block; its STATUS extra must name a
			// PlaylistStatus constant, or valueOf throws.
			if (!"com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev572857.app607068.Audio143962.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast while the service is on another playlist, so the controls only
	 * mirror this playlist's playback. STATE_CHANGED maps each playback state to title, buttons,
	 * seek bar and blink, then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				// Don't listen to the service if it isn't playing our playlist.
				return;
			}

			if ("com.mivorio.dev572857.app607068.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.STATE");
				intent.getIntExtra("com.mivorio.dev572857.app607068.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Stopped clears the title to an empty string unless it already shows the
					// no_track placeholder.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// updateSeekBarAndControls restarts the progress loop, which ended by itself
					// when playback last stopped or paused.
					case Playing:
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						// Blink the time to show it is paused.
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev572857.app607068.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra moves the bar and label to 0.
					int newSeekPosition = intent.getIntExtra("com.mivorio.dev572857.app607068.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newSeekPosition);
					setCurrentTimeText(TimeFormatter.format(newSeekPosition));
				}
				return;
			}

			if ("com.mivorio.dev572857.app607068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; while the service is stopped, a non-empty
				// text is shown as an empty title unless the placeholder is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			// Only the ERROR broadcast reaches this block; its message, when present, replaces the
			// title.
			if (!"com.mivorio.dev572857.app607068.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev572857.app607068.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");

				// Show error message if there is one.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs in the background over the activity's playlist, reading and updating the cache
	 * service's entries, and returns whether any entry changed. onPostExecute redraws the list on
	 * the main thread only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio143962 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean listNeedsSync = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheAvailable = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// With a service: a pinned entry loses its flag when caching is not allowed or its
				// file is gone; a DOWNLOADED unpinned entry gains the flag if its file exists,
				// else drops to NONE. QUEUED entries are downloaded again when downloads are
				// allowed, and PLAYING or STREAMING entries that are not the playing track become
				// STOPPED.
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// isCurrentTrack is only acted on together with isPlayingPlaylist, so
					// comparing with an empty item when another playlist plays has no effect.
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);

							// Sync item flags and status.
							if (activity.audioCacheService.isAvailable(url))
							{
								CacheItem item = activity.audioCacheService.getItem(url);
								if (item.pinned)
								{
									if (!(cacheAvailable && activity.doesCachedFileExist(item.fileName)))
									{
										activity.audioCacheService.setItemFlag(url, false);
										listNeedsSync = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAvailable && activity.doesCachedFileExist(item.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									} else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									listNeedsSync = true;
								}

								CacheItem.CacheState status = item.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									// Requeue queued items.
									if (track.isDownloadable() && !track.source.isLiveStream())
									{
										activity.audioCacheService.download(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isCurrentTrack))
								{
									// Clear playing/streaming status from tracks that aren't playing.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									listNeedsSync = true;
								}
							}

							// Set the status of the current track.
							if (isPlayingPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheItem.CacheState.STREAMING;
									} else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								} else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, status);
								listNeedsSync = true;
							}
						}
					}
				} else
				{
					// Without a service only the file checks run: pinned entries with an existing
					// file and unpinned entries not DOWNLOADED are skipped, and every other
					// available entry is updated and marks the list for a redraw.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;

							if (activity.audioCacheService.isAvailable(url))
							{
								CacheItem item = activity.audioCacheService.getItem(url);
								if (item.pinned)
								{
									if (cacheAvailable && activity.doesCachedFileExist(item.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheAvailable && activity.doesCachedFileExist(item.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									} else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								listNeedsSync = true;
							}
						}
					}
				}
			}

			return listNeedsSync;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast and the unboxing below hold.
			Boolean listNeedsSync = (Boolean) result;
			if (!isCancelled() && listNeedsSync && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
