/*
 * When run, fills the owner's track-info fields from the item's title and description alone,
 * blanking artist, album, year and shoutcast text, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev572857.app607068;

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
		owner.infoTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Starts the new info unscrolled.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
