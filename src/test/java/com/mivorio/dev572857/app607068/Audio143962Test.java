/*
 * Runs the shared ScreenJobsTest checks against Audio143962 and adds two tests. The first checks
 * the order artist, album, year in the shared text. The second checks that the tag title is shown
 * under the item title, and that a missing asset gives neither a dialog nor a toast.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen Audio143962, with the two its copy does its own way. */
public class Audio143962Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143962.class;
    }

    @Override
    protected String title() {
        return "Night Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143962/playlist_3";
    }

    @Test
    public void sharedTrackTextNamesArtistThenAlbumThenYear() throws Exception {
        // Null descriptions are passed here, so the playlist is built without them.
        Playlist saved = playlistOf(new String[] {morning()}, new String[] {"Morning"}, null, new String[] {"1"});
        saved.getItem(0).artist = "The Band";
        saved.getItem(0).album = "Dawn";
        saved.getItem(0).year = "1999";
        openWith(saved);
        pick(4, 0);
        assertEquals("Listening to Morning (The Band, Dawn, 1999) " + morning(),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoPutsTheTagTitleUnderTheTitleAndDropsAMissingAssetSilently() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        openWith(playlistOf(new String[] {"missing.wav", morning()}, new String[] {"Gone", "Morning"}, null, new String[] {"0", "1"}));
        pick(6, 0);
        // Neither a dialog with id 3 nor a toast appears for the missing asset.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The item title comes first, then a blank line, then the tag title.
        assertEquals("Morning\n\nSunrise", shown(showInfo(1), R.id.title_text));
    }
}
