package com.mivorio.dev572857.app607068;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a toast when track info could not be fetched.
 */
final class Audio143965_TrackInfoErrorRunnable implements Runnable {
    final Audio143965 owner;

    Audio143965_TrackInfoErrorRunnable(Audio143965 audio143965) {
        this.owner = audio143965;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast, so a failed lookup never leaves it open.
        this.owner.removeDialog(3);
        // The track fields are left as they were.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
