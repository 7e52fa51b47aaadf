package com.mivorio.dev572857.app607068;

final class Audio143962$17 implements TrackInfoCallback {
    final Audio143962 outer;
    final AudioItem item;
    
    Audio143962$17(final Audio143962 audio, final AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    /**
     * With no track info, artist, album and year are blanked rather than left over from the
     * previous track.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;	
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Dialog 3 is removed and the pending state hidden before dialog 2 opens, so both never
        // show together.
        outer.hideTrackInfoPending();
        outer.showDialog(2);
    }
}
