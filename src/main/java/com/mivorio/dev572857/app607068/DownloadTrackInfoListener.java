package com.mivorio.dev572857.app607068;

/**
 * Passes downloaded track info on to the owner and remembers the HTML of bad responses.
 */
final class DownloadTrackInfoListener implements MetadataTask.Listener<ShoutcastInfo> {
	/**
	 * These are stored at construction and never reassigned.
	 */
	final Audio143959 owner;
	final AudioItem item;

	DownloadTrackInfoListener(final Audio143959 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final ShoutcastInfo pTrackInfo) {
		owner.showTrackInfo(item, pTrackInfo);
	}

	@Override
	public final void onError(final String pHtml, final int pType) {
		// Only result types -3 and -1 store the HTML. All other types are ignored.
		if ((pType == MetadataTask.ERROR_HTTP) || (pType == MetadataTask.ERROR_BAD_PAGE)) {
			owner.lastBadHtml = pHtml;
		}
	}
}
