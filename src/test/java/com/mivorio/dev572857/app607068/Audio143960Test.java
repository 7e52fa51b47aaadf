/*
 * Runs the shared ScreenJobsTest checks against Audio143960 and adds three of its own: the
 * shared-track text, the toast for a missing asset, and a status page fetched only once. The
 * openWith overload opens the screen on a one-track saved playlist with fixed artist, album and
 * year tags.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen Audio143960, with the branches this copy has of its own. */
public class Audio143960Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143960.class;
    }

    @Override
    protected String title() {
        return "Afternoon Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143960/playlist_1";
    }

    /** Opens the screen on a saved playlist of one track with an artist, an album and a year. */
    private void openWith(String uri, String title, String type) throws Exception {
        Playlist saved = playlistOf(new String[] {uri}, new String[] {title}, new String[] {"About it"}, new String[] {type});
        saved.getItem(0).artist = "The Band";
        saved.getItem(0).album = "Best Of";
        saved.getItem(0).year = "1999";
        openWith(saved);
    }

    @Test
    public void sharingATrackNamesArtistThenAlbumThenYear() throws Exception {
        openWith("https://audio.example.com/song.mp3", "Song", "1");
        pick(4, 0);
        // The expected text is "Listening to", the title, then artist, album and year in brackets,
        // then the uri.
        assertEquals("Listening to Song (The Band, Best Of, 1999) https://audio.example.com/song.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAMissingAssetSaysItsTagsCannotBeRead() throws Exception {
        openWith("missing.wav", "Gone", "0");
        pick(6, 0);
        ScreenHost.idle();
        assertEquals("Unable to get the tags of Gone.", ShadowToast.getTextOfLatestToast());
        // The failure is shown only as a toast, not as an AlertDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgainEvenAfterRecreation() throws Exception {
        // After tag removal the page is "not a status", a single field, so ShoutcastInfo.parse
        // gives null and the task reports a bad page.
        openWith(serveStatus(200, "<html><body>not a status</body></html>"), "Live radio", "2");
        Dialog info = showInfo(0);
        assertEquals("Live radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // statusRequests counts the fetches of the served status page.
        assertEquals(1, statusRequests.get());

        controller.recreate();
        screen = controller.get();
        host.serve();
        assertEquals("About it", shown(showInfo(0), R.id.description_text));
        // The count is still 1 after recreation and a second info dialog, so the failed result
        // outlives the old activity.
        assertEquals(1, statusRequests.get());
    }
}
