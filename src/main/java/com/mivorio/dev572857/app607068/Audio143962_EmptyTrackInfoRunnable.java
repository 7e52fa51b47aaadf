/*
 * Runnable that opens dialog 2 with track info built only from the item's title and description,
 * leaving the artist, album, year and stream fields blank. Before showing it, the runnable removes
 * dialog 3, clears the pending metadata task and item, and resets the scroll position.
 */
package com.mivorio.dev572857.app607068;

final class Audio143962_EmptyTrackInfoRunnable implements Runnable {
    final Audio143962 outer;	
    final AudioItem item;
    
    Audio143962_EmptyTrackInfoRunnable(final Audio143962 audio, final AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
