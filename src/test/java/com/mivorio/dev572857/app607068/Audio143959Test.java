/*
 * Runs the shared ScreenJobsTest checks against Audio143959, given that screen's playlist title
 * and asset folder.
 */
package com.mivorio.dev572857.app607068;

import android.app.Activity;

/** The jobs of the first screen. */
public class Audio143959Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143959.class;
    }

    @Override
    protected String title() {
        return "Morning Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143959/playlist_0";
    }
}
