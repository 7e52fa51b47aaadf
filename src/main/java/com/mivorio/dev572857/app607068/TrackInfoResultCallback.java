/*
 * Takes a track-info lookup result for one item, copies its artist, album and year into the
 * owner's fields, takes title and description from the item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev572857.app607068;

final class TrackInfoResultCallback implements MetadataTask.Listener<TrackInfo> {

	final Audio143959 owner;
	final AudioItem item;

	TrackInfoResultCallback(final Audio143959 pOwner, final AudioItem pItem) {
		this.owner = pOwner;
		this.item = pItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo pResult) {
		owner.removeDialog(3);
		owner.infoTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result sets the three fields to empty strings rather than null, matching the
		// other blanked fields.
		if (pResult != null) {
			owner.trackInfoArtist = pResult.artist;
			owner.trackInfoAlbum = pResult.album;
			owner.trackInfoYear = pResult.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Dialog 2 is prepared from these fields when it is shown, so it shows the new values.
		owner.showDialog(2);
	}
}
