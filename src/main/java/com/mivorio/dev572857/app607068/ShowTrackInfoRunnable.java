/*
 * Fills the track-info fields of an Audio143963 from one AudioItem, then shows dialog 2.
 */
package com.mivorio.dev572857.app607068;

final class ShowTrackInfoRunnable implements Runnable {
    private final Audio143963 audio;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio143963 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the item's own title and description without looked-up details.
        audio.removeDialog(3);
        // Clearing the task and pending item marks no lookup as in flight. Artist, album, year and
        // shoutcast are blanked so values from an earlier track do not linger.
        audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
