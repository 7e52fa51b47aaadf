package com.mivorio.dev572857.app607068;

import android.widget.Toast;

/**
 * Closes the progress dialog (3) and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio143966 audio;

    TrackInfoErrorRunnable(final Audio143966 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
