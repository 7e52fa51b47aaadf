/*
 * Robolectric tests for the Audio143966 screen. The four overrides give the shared ScreenJobsTest
 * checks this screen's class, expected title, asset folder and tag dialog title. The one extra
 * test covers the failure path where a track's tags cannot be read.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screen Audio143966. */
public class Audio143966Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143966.class;
    }

    @Override
    protected String title() {
        return "Travel Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143966/playlist_6";
    }

    /** This copy titles the dialog with the title tag alone, with no fallback to the track's title. */
    @Override
    protected String tagInfoTitle() {
        return "This track has no title.";
    }

    @Test
    public void unreadableTagsCloseTheProgressWithAToast() throws Exception {
        // Makes the shadow metadata retriever throw for the source of morning(), so any tag read
        // on that track fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(morning()), new IllegalArgumentException("no tags"));
        open(new Intent(Intent.ACTION_MAIN));
        pick(6, 1);
        // Waits until a toast exists before its text is read; the assertion below would otherwise
        // see null.
        ScreenHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
        // After the failure the dialog with id 3 must not be present on the screen.
        assertNull(shadowOf(screen).getDialogById(3));
        // The latest dialog must not be an AlertDialog either, so no tag info dialog replaced the
        // progress.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }
}
