package com.mivorio.dev572857.app607068;

/**
 * Our track listener. It handles the track result.
 */
final class Audio143961_StreamInfoListener implements MetadataTask.Listener<ShoutcastInfo> {
	/** An item that was clicked. */
    private final AudioItem item;

    /**
     * The item is kept for the result, which may arrive after other clicks.
     */
    Audio143961_StreamInfoListener(Audio143961 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    /** This is called by the track loader when it had a result */
    @Override
    public final void onTrackInfo(final ShoutcastInfo result) {
    	// The clicked item is passed with the result so the dialog can still show its title and
    	// description.
    	owner.showTrackInfo(item, result);
    }

    /** This is called by the track loader when there was a problem. */
    @Override
    public final void onError(final String msg, final int type) {
        // Only the -3 and -1 error types keep the message; any other type is dropped and
        // lastBadHtml keeps its earlier value.
        if (type == -3 ||
                type == -1) {
        	owner.lastBadHtml = msg;
        }
    }
	
	/** The containing class */
	private final Audio143961 owner;
}
