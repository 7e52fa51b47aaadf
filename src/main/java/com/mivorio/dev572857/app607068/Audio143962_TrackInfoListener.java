/*
 * Handles a finished track metadata lookup for one item. It removes dialog 3, clears the pending
 * task and item, fills the outer track info fields, resets the scroll position and opens dialog 2.
 * The title and description always come from the item, and the stream field is always blank.
 */
package com.mivorio.dev572857.app607068;

final class Audio143962_TrackInfoListener implements MetadataTask.Listener<TrackInfo> {
    final Audio143962 outer;
    final AudioItem item;
    
    Audio143962_TrackInfoListener(final Audio143962 audio, final AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.metadataTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;	
        // A null result counts as no metadata, which leaves the artist, album and year as empty
        // strings rather than null.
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Dialog 3 is removed and the pending state cleared before dialog 2 opens, so both never
        // show together.
        outer.showDialog(2);
    }
}
