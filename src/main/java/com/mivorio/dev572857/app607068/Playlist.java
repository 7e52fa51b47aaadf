/*
 * Holds a list of AudioItem tracks, the index of the current one and, when shuffling, a separate
 * play order that maps play positions to item indexes. next and previous both go through step,
 * which turns the current index into a position, moves one place, wraps or stops by the repeat
 * mode, and maps the new position back to an index. PlaylistBuilder collects tracks and copies its
 * modes and the METADATA fields, by reflection, into a new playlist. PlaylistLoader writes a
 * playlist to an app-private file as JSON and reads it back, keeping its progress in a volatile
 * state field.
 */
package com.mivorio.dev572857.app607068;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and modes. Built from a screen's
 * resource arrays by {@link PlaylistBuilder}, saved and loaded as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { MANUAL, AUTOMATIC }

    /** MANUAL is the user's Next; AUTOMATIC is a track that ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The descriptive fields that the playlist managers copy from a template; stored when set. */
    private static final String[] METADATA = { "title", "description", "imageUrl", "link", "author",
            "artist", "album", "genre", "rootPath", "extension", "sortOrder", "fileSource",
            "titleSource", "descriptionSource", "trackTypeSource" };

    /** The screen's class name: the same list in every version. */
    public String id;
    /** The template name, for example "Audio143959/playlist_0". */
    public String name;
    /** The assets folder of the asset tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * toJson does not write this, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String title, description, imageUrl, link, author, artist, album, genre, rootPath,
            extension, sortOrder, fileSource, titleSource, descriptionSource, trackTypeSource;

    /**
     * The nested builder and loader fill this list directly.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The shuffled play order as item indexes, or null to play in list order. */
    private List<Integer> order;
    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or a valid index.
     */
    private int currentIndex = -1;

    /** A no-op, called before the comparisons; no comparison depends on it. */
    public static void verify() {
    }

    /** Whether the arrays hold a remote track, which makes the list worth loading and refreshing. */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        // A missing array id throws Resources.NotFoundException, which is caught below and gives
        // false.
        try {
            Resources res = ctx.getResources();
            String[] types = res.getStringArray(typesResId);
            String[] files = res.getStringArray(filesResId);
            for (int i = 0; i < files.length; ++i) {
                // A types array shorter than files passes null, leaving fromCode to judge by the
                // file alone; the first non-ASSET track ends the search.
                if (AudioItem.Source.fromCode(i < types.length ? types[i] : null, files[i]) != AudioItem.Source.ASSET) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // No arrays: nothing to expand
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Any other value is ignored, so setCurrentIndex(5) on a three-track list leaves the index
        // unchanged.
        if (i == -1 || isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public boolean isCurrentIndex(int i) {
        // False whenever i is out of range, so isCurrentIndex(-1) is false even with no current
        // track.
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); ++i) {
            // Identity is checked before isSameAs; with duplicate tracks the first match is
            // returned.
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < items.size(); ++i) {
            // A null uri, or a track whose uri is null, never matches.
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another version of it. */
    public boolean matches(Playlist other) {
        // Only id and name are compared, not the tracks; two null ids or names count as equal.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The same object. */
    public boolean isEquivalent(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order, so one shuffle serves both. */
    public boolean sharesOrderWith(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int p = 0; p < size(); ++p) {
            // Compares track by track in play order, not list order; in SHUFFLE mode playOrder may
            // reshuffle either playlist first when its order is missing or stale.
            if (!items.get(playOrder(p)).isSameAs(other.items.get(other.playOrder(p)))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            newOrder.add(i);
        }
        // With four tracks and current index 2, a shuffle of [3,2,0,1] becomes [3,0,1] and then
        // [2,3,0,1].
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), removing the value rather than the
            // element at that position.
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        // Stored in any mode, but read only while shuffleMode is SHUFFLE.
        order = newOrder;
    }

    /** Moves to the next track in play order; false at the end of the list with repeat off. */
    public boolean next(AdvanceReason reason) {
        return step(1, reason);
    }

    /** Moves to the previous track in play order; false at the start with repeat off. */
    public boolean previous() {
        return step(-1, AdvanceReason.MANUAL);
    }

    private boolean step(int direction, AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, both next and previous land on the first track in play order.
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder(0);
            return true;
        }
        // An automatic advance with ONE_TRACK keeps the same track; a manual next or previous
        // still moves.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        // With five tracks at position 4, next gives 5: OFF returns false without moving,
        // otherwise (5+5)%5 gives 0; previous at 0 gives (-1+5)%5 = 4.
        int position = positionOf(currentIndex) + direction;
        if (position < 0 || position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Adding the size first keeps the result non-negative, since Java's % takes the sign
            // of the left operand.
            position = (position + items.size()) % items.size();
        }
        currentIndex = playOrder(position);
        return true;
    }

    private int playOrder(int position) {
        // The shuffled order is rebuilt lazily whenever it is null or no longer matches the track
        // count.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // The inverse of playOrder: a linear search for the index within the shuffled order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static void copyMetadata(Object from, Object to) {
        try {
            for (String field : METADATA) {
                // Each name must be a public field of both classes; the value is assigned by
                // reference, and a missing field becomes an IllegalStateException.
                to.getClass().getField(field).set(to, from.getClass().getField(field).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds a playlist from a screen's track arrays. */
    public static class PlaylistBuilder {

        public String name;
        public String playlistId;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, description, imageUrl, link, author, artist, album, genre, rootPath,
                extension, sortOrder, fileSource, titleSource, descriptionSource, trackTypeSource;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so a cancel from another thread is seen by the addTracks loop and by build.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        /**
         * ctx is unused; the id and name stay null until set.
         */
        public PlaylistBuilder(Context ctx) {
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = ctx.getResources();
            // A missing array id throws Resources.NotFoundException from getStringArray.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** One track per file; a missing title, description or type counts as null. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // A cancel during the loop stops adding tracks; build then returns null.
            for (int i = 0; i < files.length && !cancelled; ++i) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.fromCode(at(types, i), files[i])));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // Shorter or null arrays yield null for the missing positions.
            return values != null && i < values.length ? values[i] : null;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            // With no folder given, the assets folder is the template name.
            playlist.folder = folder != null ? folder : name;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            copyMetadata(this, playlist);
            playlist.items.addAll(items);
            // The first track becomes current, or -1 for an empty list.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled after currentIndex is set, so the first track stays first in play
                // order.
                playlist.shuffle();
            }
            // Set only on a successful build, which takes the builder out of both pending and
            // running.
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending until addTracks runs; running from then until build or cancel.
            return !started && !finished && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /** Saves a playlist as JSON in internal storage and loads it back. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a state set on one thread is seen by another.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; bad content leaves the state FAILED. */
        public void load(Context ctx, String filename) throws IOException {
            // Once state is CANCELLED, load returns at once without touching the file.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            // Read before opening; File.lastModified gives 0 when the file does not exist.
            lastModified = ctx.getFileStreamPath(filename).lastModified();
            String text;
            // openFileInput throws FileNotFoundException for a missing file; it is caught below,
            // marks FAILED and is rethrown.
            try (FileInputStream in = ctx.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the charset save writes with.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                Playlist loaded = fromJson(new JSONObject(text));
                // A cancel that arrives while parsing discards the result and keeps the CANCELLED
                // state.
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist read by the last good load. */
        public Playlist createPlaylist(Context ctx) {
            // ctx is unused; with the no-argument constructor this stays null until a load
            // finishes.
            return playlist;
        }

        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (FileOutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // openFileOutput in MODE_PRIVATE replaces any earlier content of the file.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // Reached only after try-with-resources has closed the stream, so FINISHED means the
            // file is fully written.
            state = LoaderState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so a null id, name or folder is simply
            // absent and loads back as null.
            json.put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("expandMode", p.expandMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("currentIndex", p.currentIndex);
            if (p.order != null) {
                // Written only when a play order exists; otherwise the key is absent.
                json.put("order", new JSONArray(p.order));
            }
            for (String field : METADATA) {
                try {
                    // putOpt skips null values, so unset metadata fields leave no key.
                    json.putOpt(field, Playlist.class.getField(field).get(p));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // Null track fields are omitted, and optString on load turns them into "", so a
                // null title comes back as an empty string.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.source.getCode())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            // A missing key keeps the default mode; an unknown name throws and the load fails.
            p.expandMode = ExpandMode.valueOf(json.optString("expandMode", p.expandMode.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
            for (String field : METADATA) {
                try {
                    // optString with a null fallback keeps an absent metadata field null.
                    Playlist.class.getField(field).set(p, json.optString(field, null));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            // getJSONArray and the getString for uri below throw JSONException when the key is
            // missing, which fails the load.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject t = tracks.getJSONObject(i);
                String uri = t.getString("uri");
                AudioItem item = new AudioItem(uri, t.optString("title"), t.optString("description"),
                        AudioItem.Source.fromCode(t.optString("type"), uri));
                item.album = t.optString("album");
                item.artist = t.optString("artist");
                item.year = t.optString("year");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            // The saved order is used only when its length matches the track count; otherwise it
            // stays null and playOrder reshuffles on demand in SHUFFLE mode.
            if (order != null && order.length() == p.items.size()) {
                p.order = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); ++i) {
                    p.order.add(order.getInt(i));
                }
            }
            // An out-of-range saved index is ignored, so with three tracks a saved 7 leaves -1 and
            // the next lines choose 0.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            if (p.currentIndex == -1 && !p.items.isEmpty()) {
                p.currentIndex = 0;
            }
            return p;
        }
    }
}
