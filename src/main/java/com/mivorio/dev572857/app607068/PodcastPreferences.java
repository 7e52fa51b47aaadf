package com.mivorio.dev572857.app607068;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "player_type" preference, or STREAM when it is missing or not a PlayerType name. */
    public static PlayerType getPlayerType(Context context) {
        // The match is exact and case-sensitive. A stored ordinal, "stream", or any other value
        // gives STREAM through the fallback.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
