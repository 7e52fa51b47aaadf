/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time, driven by start commands and by
 * calls from bound screens, and reports each change as a local broadcast. A PLAY for a playlist it
 * does not hold is parked as pending and fires a PendingIntent to load it. The playlist managers'
 * static callbacks are posted to the main thread, find the live service through instance and hand
 * the list to setPlaylist, which then plays the waiting track. Each track goes from startItem
 * (Preparing, async prepare) to onPrepared (Playing or Paused). onCompletion advances the playlist
 * or stops, and each error path ends in fail. The state is mirrored into the playlist's
 * playerState.
 */
package com.mivorio.dev572857.app607068;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it for its state and start it with the
 * actions below; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped has no player and Preparing has one being prepared asynchronously; Playing and
     * Paused have a prepared player, which getPosition and seekTo rely on.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev572857.app607068.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, for the static playlist callbacks; cleared in onDestroy only if no
     * newer instance has replaced it.
     */
    private static volatile AudioService instance;

    /** Start offset in ms for the next track that starts; reset to 0 once applied. */
    public int startIndex;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Used as the repeat mode only while no playlist is held; setPlaylist does not copy it into a
     * new playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * Set by PAUSE during Preparing so that onPrepared leaves the track paused instead of starting
     * it.
     */
    private boolean pauseWhenPrepared;
    private boolean autoPlay;
    private boolean bound;
    private int playerType;
    /** A PLAY that waits for its playlist to be loaded: its playlist id, track index and title. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    /**
     * The title of the last PLAY request, shown as now-playing text when the track has no title of
     * its own.
     */
    private String requestedTitle;

    /** Called on a playlist manager's thread once a saved playlist is loaded. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper runs the playlist change on the main thread, where start
        // commands are handled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A loaded list is taken when the service holds none, or when it is the one a
                // waiting PLAY asked for; any other load is ignored.
                if (service != null && loaded != null
                        && (service.playlist == null || loaded.id != null && loaded.id.equals(service.pendingPlaylistId))) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called when a manager has expanded a playlist: a service that holds that playlist takes the
     * new one, where the track it plays stays current (none is, when the new list lacks it).
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.matches(service.playlist)) {
                    if (service.hasTrack()) {
                        // indexOf gives the playing track's position in the new list, so the
                        // current index follows the track even if it moved.
                        expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
                    }
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Returning true makes the system call onRebind on the next bind, which sets bound again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without the extra keeps the previous player type, which each state broadcast
            // carries.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // No player has started yet, so the pause is applied in onPrepared; in Stopped or
                // Paused a PAUSE does nothing.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // A bound screen still holds the service, so stopSelf is only called when nobody is
            // bound.
            if (!bound) {
                stopSelf();
            }
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // The track is only restarted when the playlist reports that it moved.
            if (playlist != null && (ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous())) {
                startItem(playlist.getCurrentItem());
            }
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null playlist id means the held playlist; a different id parks the request until that
        // playlist arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: play once its manager has loaded it
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    // The load ends in onPlaylistLoaded; without a load intent the request waits
                    // for some other load of that id.
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // The request stays pending, so a later load of the same playlist still plays it.
                broadcastError("Unable to load the playlist");
            }
            return;
        }
        playTrack(index, title);
    }

    private void playTrack(int index, String title) {
        // An empty or missing playlist makes PLAY a no-op.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays track 3; with no valid current index it
            // falls back to 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (title != null && !title.equals(playlist.getItem(index).title)) {
            // The list was reordered since the request was made: find the track by its title
            for (int i = 0; i < playlist.size(); ++i) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        requestedTitle = title;
        AudioItem item = playlist.getItem(index);
        // Same track already loaded: resume it if paused, and cancel a pending pause if still
        // preparing, rather than restarting it.
        if (currentItem != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            pauseWhenPrepared = false;
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(item);
    }

    private void startItem(AudioItem item) {
        // Releasing first means at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        pauseWhenPrepared = false;
        // State is set directly so the track and text broadcasts below already see Preparing and
        // the new item; broadcastState then sends it once.
        state = PlaybackState.Preparing;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcastState();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist's folder, e.g. folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparation finishes in onPrepared or onError, on the looper this player was created
            // on.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: seekTo(30000) during Preparing stored 30000, so the track starts at 30 s; for
        // live streams the offset is dropped.
        if (startIndex > 0 && !currentItem.source.isLiveStream()) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance to the next track.
        return true;
    }

    /** The track can't be played: stop, then say why last, so the screens keep the message. */
    private void fail() {
        // The text is taken before stop, which clears currentItem and sets Stopped, after which
        // getNowPlayingText would return an empty string.
        String title = getNowPlayingText();
        stop();
        broadcastError("Unable to play " + title);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so code that holds only the playlist sees the player's
            // state.
            playlist.playerState = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist without stopping the current track; plays a PLAY that waited for it. */
    public void setPlaylist(Playlist newPlaylist) {
        // A null playlist only clears the field; the current track, if any, keeps playing.
        playlist = newPlaylist;
        if (newPlaylist == null) {
            return;
        }
        newPlaylist.playerState = state;
        // Only the playlist a waiting PLAY named starts playback; the pending fields are cleared
        // before playTrack so it runs once.
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            int index = pendingIndex;
            String title = pendingTitle;
            pendingPlaylistId = null;
            autoPlay = false;
            playTrack(index, title);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // -1 when no prepared player exists; in Playing and Paused player is never null.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        if ((state == PlaybackState.Playing || state == PlaybackState.Paused) && !currentItem.source.isLiveStream()) {
            int duration = player.getDuration();
            // A length that MediaPlayer cannot give is mapped to -1, as for live streams.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (state == PlaybackState.Stopped || item == null) {
            return "";
        }
        if (item.title.length() > 0) {
            return item.title;
        }
        if (requestedTitle != null) {
            return requestedTitle;
        }
        // Last fallback: the uri's last path segment, e.g. "song.mp3" for a uri ending in
        // "/music/song.mp3", else the whole uri.
        String segment = Uri.parse(item.uri).getLastPathSegment();
        return segment != null ? segment : item.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** Playing straight from the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return state != PlaybackState.Stopped && item != null && item.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        if (state == PlaybackState.Preparing) {
            // While preparing there is nothing to seek yet, so onPrepared applies the offset; in
            // Stopped the call is ignored.
            startIndex = ms;
        } else if ((state == PlaybackState.Playing || state == PlaybackState.Paused) && !currentItem.source.isLiveStream()) {
            player.seekTo(ms);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    /** Whether a playlist that arrives may start sound by itself; false drops a waiting PLAY. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
        }
    }

    /**
     * The action strings are private, so screens fetch them here to build intents for
     * onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
