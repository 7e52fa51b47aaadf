package com.mivorio.dev572857.app607068;

final class Audio143965$17 implements TrackInfoCallback {
    final Audio143965 owner;
    final AudioItem item;

    Audio143965$17(Audio143965 audio143965, AudioItem audioItem) {
        this.owner = audio143965;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio143965.access$5300(this.owner);
        // The title and description come from the list item; only artist, album and year come from
        // the looked-up info.
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            // Empty strings rather than null, so a failed lookup still shows the dialog with blank
            // fields.
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio143965.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio143965.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
