/*
 * Handles a finished track lookup for its owner: dialog 3 is closed, the pending task is cleared,
 * the title and description are taken from the item, and the track info is shown in dialog 2 with
 * scrolling reset.
 */
package com.mivorio.dev572857.app607068;

final class Audio143965_TrackInfoListener implements MetadataTask.Listener<TrackInfo> {
    final Audio143965 owner;
    final AudioItem item;

    Audio143965_TrackInfoListener(Audio143965 audio143965, AudioItem audioItem) {
        this.owner = audio143965;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null; this.owner.trackInfoItem = null;
        this.owner.trackTitle = this.item.title;
        // A null result leaves artist, album and year empty; the stream field is blanked either
        // way.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
