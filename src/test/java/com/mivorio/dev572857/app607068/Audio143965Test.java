/*
 * Runs the shared ScreenJobsTest checks against Audio143965 and adds three of its own. The first
 * shows that reloading a changed saved playlist keeps the track the service is playing. The second
 * shows the info dialog taking the tag title and a toast naming a missing asset. The third shows
 * that a stream whose status fetch fails is asked only once.
 */
package com.mivorio.dev572857.app607068;

import static com.mivorio.dev572857.app607068.ScreenHost.rows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen Audio143965, with the track-info branches only this copy has. */
public class Audio143965Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143965.class;
    }

    @Override
    protected String title() {
        return "Workout Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143965/playlist_5";
    }

    @Test
    public void aReloadedPlaylistKeepsTheTrackTheServicePlays() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        // Clicking the second row makes Morning the track the service plays.
        rows(screen).get(1).performClick();
        host.serve();
        controller.pause().stop();
        host.serve();
        // The saved copy starts at its first track; the service's track is carried over on reload.
        host.savePlaylist(screenClass(), playlistOf(new String[] {"chime.wav", morning()}, new String[] {"Chime", "Morning"}, null, new String[] {"0", "1"}));
        controller.restart().resume();
        host.serve();
        // The star sits on Morning, not on Chime where the saved copy starts, so the service's
        // track won on reload.
        assertEquals("Chime|Morning*|", rowsText(screen));
    }

    @Test
    public void trackInfoTakesTheTagTitleAndNamesAMissingAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        openWith(playlistOf(new String[] {"gone.wav", morning()}, new String[] {"Gone", "Morning"}, null, new String[] {"0", "1"}));
        // The tag title "Sunrise" replaces the item title "Morning" rather than being added to it.
        assertEquals("Sunrise", shown(showInfo(1), R.id.title_text));
        pick(6, 0);
        // The toast names the missing asset by its item title.
        assertEquals("Unable to get the track info: Gone was not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWithoutStatusIsNotAskedAgain() throws Exception {
        openWith(playlistOf(new String[] {serveStatus(404, "")}, new String[] {"Live radio"}, null, new String[] {"2"}));
        showInfo(0);
        assertEquals("Live radio", shown(showInfo(0), R.id.title_text));
        // Two info dialogs for the same stream make only one status request.
        assertEquals(1, statusRequests.get());
    }
}
