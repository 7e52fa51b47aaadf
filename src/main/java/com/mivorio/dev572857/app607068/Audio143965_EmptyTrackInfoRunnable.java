/*
 * Shows track info built from the audio item alone: it closes dialog 3, clears the owner's pending
 * metadata task, copies the item's title and description, blanks artist, album, year and stream
 * fields, resets scrolling and opens dialog 2.
 */
package com.mivorio.dev572857.app607068;

final class Audio143965_EmptyTrackInfoRunnable implements Runnable {
    final Audio143965 owner;
    final AudioItem item;

    Audio143965_EmptyTrackInfoRunnable(Audio143965 audio143965, AudioItem audioItem) {
        this.owner = audio143965;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null; this.owner.trackInfoItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
