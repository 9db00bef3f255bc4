package com.valtavio.BibleNIVStudyFree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper playing the system's part for started services: under Robolectric startService only
 * records the intent. Each recorded intent is handed to its service (created once, as the system
 * does) while the main looper runs the broadcasts that the services' worker threads post.
 */
final class StartedServices {
    private final Map<String, ServiceController<? extends Service>> running =
        new LinkedHashMap<String, ServiceController<? extends Service>>();
    private int startId;

    /** Makes a service created by the test the one that receives the intents started for its class. */
    <T extends Service> T add(ServiceController<T> controller) {
        running.put(controller.get().getClass().getName(), controller);
        return controller.get();
    }

    /** Delivers started intents and runs the main looper until done is true (at most 10 s). */
    void runUntil(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
            shadowOf(getMainLooper()).idle();
            if (done.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the services");
            Thread.sleep(5);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Destroys every service, as the system would when the process ends. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }
}
