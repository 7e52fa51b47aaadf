package com.mivorio.dev572857.app607068;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio143963 audio;

    TrackInfoErrorRunnable(Audio143963 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is passed as the duration, which is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
