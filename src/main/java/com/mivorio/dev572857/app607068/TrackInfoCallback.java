/*
 * Receives the result of a metadata lookup for one item and puts it on screen: it removes dialog
 * 3, clears the pending request on Audio143966, copies the item's title and description and any
 * artist, album and year found, then opens dialog 2.
 */
package com.mivorio.dev572857.app607068;

final class TrackInfoCallback implements MetadataTask.Listener<TrackInfo> {

    final Audio143966 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio143966 audio,
                      final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is the progress dialog, dialog 2 shows the track info
        audio.removeDialog(3);
        audio.metadataTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank.
        if (null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;

        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
