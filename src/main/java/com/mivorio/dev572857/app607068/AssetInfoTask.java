/*
 * Reads the tag metadata of an asset in the background through MetadataTask. It points a
 * MediaMetadataRetriever at the descriptor's byte range and lets FileInfoTask.readTags pull the
 * tags. In the finally block the retriever is released and the descriptor closed.
 */
package com.mivorio.dev572857.app607068;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the title, artist, album and year tags of an asset; the descriptor is closed afterwards. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(Listener<TrackInfo> listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; any further ones passed in are neither read nor
        // closed.
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own slice, since an asset
            // descriptor can point into the packed APK file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
