package com.mivorio.dev572857.app607068;

final class TrackInfoDialogCallback implements DialogCallback {
    private final Audio143963 audio;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio143963 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // The lookup dialog (3) is removed before the info dialog (2) is shown. A null trackInfo
        // blanks artist, album and year, but the title and description still come from the item.
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        audio.trackInfoTitle = item.title;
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
        audio.applyTrackInfo();
        // showingTrackInfo is set before updateTrackInfoState here, unlike ShowTrackInfoRunnable,
        // which updates the state first.
        audio.showingTrackInfo = true;
        audio.updateTrackInfoState();
        audio.showDialog(2);
    }
}
