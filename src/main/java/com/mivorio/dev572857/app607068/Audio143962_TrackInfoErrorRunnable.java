/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev572857.app607068;

import android.widget.Toast;

final class Audio143962_TrackInfoErrorRunnable implements Runnable {
    final Audio143962 outer;
    
    Audio143962_TrackInfoErrorRunnable(final Audio143962 audio) {
        super();
        outer = audio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
