package com.mivorio.dev572857.app607068;

import static com.mivorio.dev572857.app607068.ScreenHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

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
    @Test
    @Override
    public void trackInfoShowsAFilesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(new Intent(Intent.ACTION_MAIN));
        screen.onContextItemSelected(inGroup(trackMenu(1), 6));
        ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning", shown(info, R.id.title_text));
        assertEquals("The Band", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.year_text));
        assertEquals("A morning song, downloadable.", shown(info, R.id.description_text));

        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("The Band", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void aLiveStreamWhoseStatusFailsIsNotAskedAgain() throws Exception {
        openWith(playlistOf(new String[] {serveStatus(404, "")}, new String[] {"Live radio"}, new String[] {"On air"}, new String[] {"2"}));
        Dialog info = showInfo(0);
        assertEquals("Live radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("On air", shown(showInfo(0), R.id.description_text));
        assertEquals(1, statusRequests.get());
    }
}
