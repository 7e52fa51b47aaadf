package com.mivorio.dev572857.app607068;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The source says where it plays from: an asset under the playlist's
 * folder, a remote file that can be downloaded, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The codes are those of the Audio1439NN_track_types arrays. */
    public enum Source {
        /**
         * The order sets getCode, so reordering changes the stored codes.
         */
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "0" asset, "1" remote file, "2" live stream; otherwise an http(s) uri is remote. */
        public static Source fromCode(String code, String uri) {
            if ("0".equals(code)) {
                return ASSET;
            } else if ("1".equals(code)) {
                return REMOTE;
            } else if ("2".equals(code)) {
                return LIVE_STREAM;
            }
            // Any other code, null included, is decided by the uri.
            return isHttp(uri) ? REMOTE : ASSET;
        }

        public String getCode() {
            // Ordinal 0, 1 and 2 give the same codes fromCode reads.
            return String.valueOf(ordinal());
        }
    }

    /**
     * Its fields are public, so changes to this shared instance would be seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri = "";
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public Source source = Source.ASSET;

    public AudioItem(String uri, String title, String description, Source source) {
        // Nulls become empty strings, so the String fields are never null after construction.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        // A null source is guessed from the uri: http(s) is REMOTE, anything else ASSET.
        this.source = source != null ? source : Source.fromCode(null, this.uri);
    }

    /** Stands in for "no item": it is never the same as a real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isSameAs(AudioItem other) {
        // EMPTY never matches, not even itself; description and the tag fields are not compared.
        return other != null && other != EMPTY && this != EMPTY && uri.equals(other.uri)
                && title.equals(other.title) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identical references match, so areSame(empty(), empty()) and areSame(null, null) are
        // true.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A network uri, which is worth sharing; live streams included. */
    public boolean isRemote() {
        // Goes by the uri only, so a live stream counts as remote.
        return isHttp(uri);
    }

    /** A remote file that the cache can download; live streams never are. */
    public boolean isDownloadable() {
        return isRemote() && source != Source.LIVE_STREAM;
    }

    private static boolean isHttp(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public String toString() {
        return title.length() > 0 ? title : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The source passed is null, so the constructor guesses one; the stored name then
            // replaces it.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a Source constant.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
