package com.mivorio.dev572857.app607068;

import android.widget.Toast;

/**
 * Shows a toast when the track info could not be fetched.
 */
final class Audio143961_TrackInfoErrorRunnable implements Runnable {
	Audio143961_TrackInfoErrorRunnable(Audio143961 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        // Dialog 3 is removed first so the toast is not left behind it.
        owner.removeDialog(3);
        // The track info fields are left as they were; only dialog 3 goes and the toast is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
	}
	
	/** The containing class. */
	private final Audio143961 owner;
}
