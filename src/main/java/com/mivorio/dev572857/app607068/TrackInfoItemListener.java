/*
 * Passes a ShoutcastInfo lookup for one AudioItem on to Audio143963.showTrackInfo. On an error it
 * keeps the message only for HTTP or bad-page codes.
 */
package com.mivorio.dev572857.app607068;

final class TrackInfoItemListener implements MetadataTask.Listener<ShoutcastInfo> {
    private final Audio143963 audio;
    private final AudioItem item;

    TrackInfoItemListener(Audio143963 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is dropped, and lastBadHtml keeps its previous value.
        if (code == MetadataTask.ERROR_HTTP || code == MetadataTask.ERROR_BAD_PAGE) {
            audio.lastBadHtml = message;
        }
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }
}
