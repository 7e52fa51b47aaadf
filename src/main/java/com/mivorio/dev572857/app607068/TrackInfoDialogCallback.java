/*
 * Receives a looked-up TrackInfo for one AudioItem. It copies the artist, album and year into the
 * Audio143963 track-info fields, next to the item's own title and description, and then shows
 * dialog 2.
 */
package com.mivorio.dev572857.app607068;

final class TrackInfoDialogCallback implements MetadataTask.Listener<TrackInfo> {
    private final Audio143963 audio;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio143963 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than kept from an earlier track.
        if (trackInfo != null) {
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
        // Dialog 2 is prepared from these fields when it is shown, so it shows the new values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
