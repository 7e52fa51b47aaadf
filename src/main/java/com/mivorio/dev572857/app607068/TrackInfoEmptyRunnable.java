package com.mivorio.dev572857.app607068;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other track-info fields
 * empty.
 */
final class TrackInfoEmptyRunnable implements Runnable {

	final Audio143959 owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(final Audio143959 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		// Unlike TrackInfoResultCallback, this prepares the dialog before the fields are filled,
		// and refreshTrackInfoViews runs afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
