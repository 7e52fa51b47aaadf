/*
 * Runs one screen under Robolectric through ScreenHost and prints what it shows. The screen is
 * named by the "screen" system property. The output has its title and each list row, with "  > "
 * before the activated row. It ends with the track title, current and total time, and " (idle)"
 * when the seek bar is disabled.
 */
package com.mivorio.dev572857.app607068;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen the way the system would, with Robolectric as the host, and prints what it
 * shows: mvn -q test -Dtest=RunScreen -Dscreen=Audio143959
 */
@RunWith(RobolectricTestRunner.class)
public class RunScreen {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "Audio143959");
        // The name is joined to P_NAME, so "Audio143959" loads
        // "com.mivorio.dev572857.app607068.Audio143959". An unknown name fails in Class.forName,
        // and a class that is not an Activity fails in asSubclass.
        Class<? extends Activity> screen = Class.forName(P_NAME + name).asSubclass(Activity.class);
        ScreenHost host = new ScreenHost();
        // start sets the activity up and runs the services it started before the activity is read.
        Activity activity = host.start(screen, new Intent(Intent.ACTION_MAIN)).get();
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(activity.getTitle()).append('\n');
        // rows lays the list out at 480 by 800, so only rows that fit that area are printed.
        for (TextView row : ScreenHost.rows(activity)) {
            out.append(row.isActivated() ? "  > " : "    ").append(row.getText()).append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        out.append("Track: ").append(ScreenHost.text(activity, R.id.track_title))
                .append("  [").append(ScreenHost.text(activity, R.id.time_current)).append(" / ")
                .append(ScreenHost.text(activity, R.id.time_total)).append("]")
                .append(seekBar.isEnabled() ? "" : " (idle)").append('\n');
        System.out.print(out);
    }

    private static final String P_NAME = "com.mivorio.dev572857.app607068.";
}
