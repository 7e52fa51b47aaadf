/*
 * Runs the shared ScreenJobsTest checks against Audio143961, with tagInfoYear overridden to null.
 * Its own test checks that a live stream whose status page answers 404 is fetched once. The second
 * info dialog still shows the track's description, and statusRequests stays at 1.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import org.junit.Test;

/** The jobs of the screen Audio143961. */
public class Audio143961Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143961.class;
    }

    @Override
    protected String title() {
        return "Evening Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143961/playlist_2";
    }

    /** This copy takes artist and album from the tags but the year from the track itself (61:671-673). */
    @Override
    protected String tagInfoYear() {
        return null;
    }

    @Test
    public void aLiveStreamWhoseStatusFailsIsNotAskedAgain() throws Exception {
        openWith(playlistOf(new String[] {serveStatus(404, "")}, new String[] {"Live radio"}, new String[] {"On air"}, new String[] {"2"}));
        Dialog info = showInfo(0);
        assertEquals("Live radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // A fresh dialog for the same row falls back to the description without another request.
        assertEquals("On air", shown(showInfo(0), R.id.description_text));
        assertEquals(1, statusRequests.get());
    }
}
