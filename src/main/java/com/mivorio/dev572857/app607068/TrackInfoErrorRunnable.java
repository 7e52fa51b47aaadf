package com.mivorio.dev572857.app607068;

import android.widget.Toast;

/**
 * There was an unexpected error getting the track info so just say we can't get it.
 *
 * @see #run()
 */
final class TrackInfoErrorRunnable implements Runnable {
	final MivorioActivity owner;

	TrackInfoErrorRunnable(final MivorioActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the toast so it does not stay on screen after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
