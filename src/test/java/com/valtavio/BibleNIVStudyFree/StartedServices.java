/*
 * Plays the Android process that hosts the app's services during a Robolectric run. A test builds
 * one instance, binds the services its screens connect to, then calls runUntil. Each pass of
 * runUntil pulls the startService intents the shadow application recorded, routes each to one
 * controller per class name, and idles the main looper so posted broadcasts land. The running map
 * is the shared state. bind and add fill it, deliver fills it lazily, and destroyAll empties it.
 */
package com.valtavio.BibleNIVStudyFree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper playing the system's part for started services: under Robolectric startService only
 * records the intent. Each recorded intent is handed to its service (created once, as the system
 * does) while the main looper runs the broadcasts that the services' worker threads post.
 * Each instance stands for a new process: it starts without the registered cache maps, the
 * managers' playlists and the support library's LocalBroadcastManager (with its receivers) that
 * earlier tests left in the JVM's static fields.
 */
final class StartedServices {
    /**
     * Prefix for bind's actions: "audio.action.START" becomes this string followed by that action.
     */
    private static final String PKG = "com.valtavio.BibleNIVStudyFree.";
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Podcast37946_cache.dat",
        "Podcast_1578523329_210517989f_cache.dat", "Podcast_1592420934_3537b5e553_cache.dat"};

    /**
     * Keyed by class name, the same string deliver reads from an intent's component, so a bound
     * service and later started intents meet in one instance. Insertion order makes destroyAll run
     * in creation order.
     */
    private final Map<String, ServiceController<? extends Service>> running =
        new LinkedHashMap<String, ServiceController<? extends Service>>();
    /**
     * Shared across all services and counting up from 1, like the system's start ids; destroyAll
     * does not reset it.
     */
    private int startId;

    StartedServices() {
        newProcess();
    }

    static void newProcess() {
        for (String file : CACHE_FILES)
            AudioCacheService.registerCache(file, null);
        Podcast37946_PlaylistManager.setCurrentPlaylist(null);
        Podcast_1578523329_210517989f_PlaylistManager.setCurrentPlaylist(null);
        Podcast_1592420934_3537b5e553_PlaylistManager.setCurrentPlaylist(null);
        try {
            // Clearing the singleton field makes the next getInstance build a fresh manager with
            // no receivers. If the field is missing, this fails at once as an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The system's media player plays every source for the given time, prepared after the given delay. */
    static void everySourcePlays(int millis, int prepareMillis) {
        // Every source gets the same info: (60000, 100) gives a 60 s track that becomes prepared
        // 100 ms after preparation starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, prepareMillis));
    }

    /** Creates the service and lets bindService with each action (after the package name) reach it. */
    <T extends Service> T bind(Class<T> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        // Created and stored in running first, so intents started for this class reach this
        // instance rather than a second one.
        T service = add(Robolectric.buildService(type).create());
        for (String action : actions) {
            // For the shadow to answer, the app's bindService intent must match this one in action
            // and component. onBind runs here once per action.
            Intent intent = new Intent(PKG + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        }
        return service;
    }

    /** Makes a service created by the test the one that receives the intents started for its class. */
    <T extends Service> T add(ServiceController<T> controller) {
        // Keyed by the instance's runtime class, so a subclass instance only receives intents
        // naming that subclass.
        running.put(controller.get().getClass().getName(), controller);
        return controller.get();
    }

    /** Delivers started intents and runs the main looper until done is true (at most 30 s). */
    void runUntil(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Intent intent;
            // The queue is drained before idling. A service started from another's onStartCommand
            // in this pass is delivered in the same pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
            // idle runs only what is due now. Broadcasts that worker threads post later are caught
            // on a following pass, hence the loop.
            shadowOf(getMainLooper()).idle();
            // done is checked only after a full pass, so one delivery and idle always happen even
            // if it is already true.
            if (done.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the services");
            // The short sleep gives worker threads time between passes without busy spinning.
            Thread.sleep(5);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        // A service first seen in a started intent is built with that intent and created once, so
        // onCreate precedes its first onStartCommand as on a device.
        if (controller == null) {
            controller = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        // Flags are always 0; start ids run 1, 2, 3 across every service.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Destroys every service, as the system would when the process ends. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        // Once cleared, a later runUntil would build fresh instances for new intents.
        running.clear();
    }
}
