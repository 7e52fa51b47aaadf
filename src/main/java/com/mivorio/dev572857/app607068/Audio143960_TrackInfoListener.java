package com.mivorio.dev572857.app607068;

/**
 * Our track listener. It handles the track result.
 */
final class Audio143960_TrackInfoListener implements MetadataTask.Listener<TrackInfo> {
	/** An item that was clicked. */
    private final AudioItem item;

    Audio143960_TrackInfoListener(Audio143960 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    /** Called with the track info, or null if there is none. */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both never appear together.
        owner.removeDialog(3);
        // The lookup has finished, so its task and pending item are cleared before the dialog
        // opens.
        owner.lookupTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings rather than null, so the dialog still opens with blank fields.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This is file info, so the Shoutcast field is always blank here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new track's info starts at scroll position 0.
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog runs, so dialog 2 is prepared with the track info
        // as showing.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

	
	/** The containing class */
	private final Audio143960 owner;
}
