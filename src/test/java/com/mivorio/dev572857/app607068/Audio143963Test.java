package com.mivorio.dev572857.app607068;

import static com.mivorio.dev572857.app607068.ScreenHost.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen Audio143963. */
public class Audio143963Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143963.class;
    }

    @Override
    protected String title() {
        return "Weekend Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143963/playlist_4";
    }

    /**
     * A load or expansion still running (status kept by the manager) is waited for; only an expansion
     * spins. This copy had isExpanding/isLoading the other way round: a second LOAD, a spinner on a load.
     */
    @Test
    public void whileTheManagerIsBusyNoNewRequestIsSentAndOnlyAnExpansionSpins() throws Exception {
        for (String status : new String[] {"LOADING", "EXPANDING"}) {
            // commit() writes the status before the activity is built, so the screen sees it at
            // start.
            host.app.getSharedPreferences(P + "Audio143963.PlaylistManager", 0).edit().putString("STATUS", status).commit();
            controller = Robolectric.buildActivity(Audio143963.class, new Intent(Intent.ACTION_MAIN)).setup();
            ScreenHost.idle();
            // Every started service is drained; none may be the playlist manager.
            for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
                assertFalse(status, started.getComponent().getClassName().endsWith("_PlaylistManager"));
            }
            // The spinner is expanded only for EXPANDING, never for LOADING.
            assertEquals(status, status.equals("EXPANDING"),
                    shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        }
    }

    /** An asset's tag title replaces the item's; an asset that can't be opened shows the item alone, without a toast. */
    @Test
    public void trackInfoOfAnAssetTakesItsTagTitleAndAMissingAssetShowsTheItem() throws Exception {
        // The shadow returns these tags for the data source named "asset".
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        open(new Intent(Intent.ACTION_MAIN));
        Dialog info = showInfo(0);
        assertEquals("Bell", shown(info, R.id.title_text));
        assertEquals("Bells", shown(info, R.id.album_text));

        // The first screen is torn down and the host served before a second one opens on a saved
        // playlist.
        controller.pause().stop().destroy();
        host.serve();
        openWith(playlistOf(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"Not here"}, new String[] {"0"}));
        Dialog itemOnly = showInfo(0);
        // With no tags, the dialog shows the item's own title and description.
        assertEquals("Gone", shown(itemOnly, R.id.title_text));
        assertEquals("Not here", shown(itemOnly, R.id.description_text));
        // No toast for the missing asset.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
