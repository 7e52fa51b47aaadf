package com.mivorio.dev572857.app607068;

/**
 * Shows the track info dialog with only the item's own info.
 */
final class Audio143960_EmptyTrackInfoRunnable implements Runnable {
	/** An item that was clicked. */
    private final AudioItem item;

	/**
	 * The item is kept so its title and description can fill the dialog.
	 */
	Audio143960_EmptyTrackInfoRunnable(Audio143960 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        // Dialog 3 goes before dialog 2 is shown, so the two never show together.
        owner.removeDialog(3);
        // The lookup is over, so its task and pending item are dropped.
        owner.lookupTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Only the item's own title and description are known here, so the other fields are
        // cleared.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new track's info starts at scroll position 0.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
	/** The containing class. */
	private final Audio143960 owner;
}
