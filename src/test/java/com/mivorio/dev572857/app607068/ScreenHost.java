package com.mivorio.dev572857.app607068;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for a screen under Robolectric, as the system would: binds the services the
 * screen asks for, runs the services it starts, and delivers what follows on the main looper.
 * Media: every data source is a one-minute track; an asset descriptor's key is "asset".
 */
final class ScreenHost {

    static final String P = "com.mivorio.dev572857.app607068.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** Started services the host only records: the cache, the downloader, the ringtone setter. */
    final List<Intent> started = new ArrayList<Intent>();

    ScreenHost() throws Exception {
        // The support library's broadcast manager is a static singleton: start each test with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the field cleared, the next getInstance builds a manager for this test's
        // application.
        instance.set(null, null);
        // Every data source reports 60000 ms, shown as "1:00", with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset file descriptor maps to the same key, "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // This must match the intent the screen binds with, including the action, or the bind
        // finds no service.
        Intent audio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio,
                new ComponentName(app, AudioService.class), audioService.onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cache));
    }

    /** Starts a screen as the launcher does and serves what it asks for. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) throws Exception {
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        serve();
        return controller;
    }

    /** Writes a screen's saved playlist, which the screen's manager then loads. */
    void savePlaylist(Class<? extends Activity> screen, Playlist playlist) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, screen.getSimpleName() + "_playlist.json");
    }

    /** Runs the services the screen started, until nothing more is asked for. */
    void serve() throws Exception {
        idle();
        // Idling after each service lets broadcasts start further services, which this same loop
        // then serves. It stops when no start request is waiting.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String service = intent.getComponent().getClassName();
            if (service.endsWith("_PlaylistManager")) {
                Class<? extends IntentService> type = Class.forName(service).asSubclass(IntentService.class);
                // A new manager per intent, handled synchronously on this thread, as in
                // PlaylistManagersTest.
                IntentService manager = Robolectric.buildService(type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            } else if (service.equals(AudioService.class.getName())) {
                // Goes to the one instance the screen is bound to, so start commands and bound
                // calls share state.
                audioService.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
        }
    }

    /** Delivers what waits on the main looper, such as broadcasts and posted work. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, delivering the main looper's work, until background work has led to the condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 s. It returns quietly if the condition never holds,
        // so callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The rows the list shows, laid out as on a screen. */
    static List<TextView> rows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no child rows until it is measured and laid out. At 480 by 800
        // pixels, only the rows that fit are returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<TextView> rows = new ArrayList<TextView>();
        for (int i = 0; i < recycler.getChildCount(); ++i) {
            // Every row must be a TextView.
            rows.add((TextView) recycler.getChildAt(i));
        }
        return rows;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
