/*
 * Shows the track-info dialog for an item without fetched metadata: removes dialog 3, clears the
 * pending metadata request on Audio143966, fills title and description from the item, blanks the
 * other fields and opens dialog 2.
 */
package com.mivorio.dev572857.app607068;

final class ResetDialogRunnable implements Runnable {

    final Audio143966 audio;
    final AudioItem item;

    ResetDialogRunnable(final Audio143966 audio,
                        final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Scroll position resets, so the dialog starts at the top for each new item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
