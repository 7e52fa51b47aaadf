package com.mivorio.dev572857.app607068;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the title, artist, album and year tags of a file path or http(s) URL. */
public class FileInfoTask extends MetadataTask<String, TrackInfo> {

    public FileInfoTask(Listener<TrackInfo> listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first path is read.
        final String path = paths[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // Network URLs go through the overload that takes request headers; none are added.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path.startsWith("file://") ? path.substring(7) : path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // No error is recorded, so the listener gets onTrackInfo(null) without onError.
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The tags of the retriever's data source; a missing tag stays null. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /** release() declares IOException since API 29. */
    static void release(MediaMetadataRetriever retriever) {
        // Catching both lets this build against either API level, and a failed release doesn't
        // hide the tags already read.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }
}
