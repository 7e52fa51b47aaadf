/*
 * Listener for a Shoutcast metadata lookup on one item: results go to Audio143966.showTrackInfo,
 * and HTTP or bad-page failures keep the error text.
 */
package com.mivorio.dev572857.app607068;

final class TrackLoadCallback implements MetadataTask.Listener<ShoutcastInfo> {

    final Audio143966 audio;
    final AudioItem item;

    TrackLoadCallback(final Audio143966 audio,
                      final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String errorText,
                                   final int errorCode) {
        // Other error codes are ignored, leaving lastBadHtml unchanged.
        if (MetadataTask.ERROR_HTTP == errorCode || MetadataTask.ERROR_BAD_PAGE == errorCode) {
            audio.lastBadHtml = errorText;
        }
    }
}
