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
        // This shows the item's own title and description without looked-up details. The state is
        // updated before showingTrackInfo is set.
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        audio.updateTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
