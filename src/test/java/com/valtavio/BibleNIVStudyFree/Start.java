/*
 * Drives the app once from launch to screenshot, and the order of calls matters. The host starts
 * first so the screen's feeds and files can be fetched. The StartedServices instance is built and
 * its services are bound before any activity starts, so bindService calls made during setup are
 * answered. From then on runUntil feeds recorded startService intents to their services while the
 * looper idles. destroyAll ends the services before the host stops.
 */
package com.valtavio.BibleNIVStudyFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does the host's part for the README's start command (`mvn test -Dtest=Start`): starts the
 * stand-in podcast host, then the manifest's launcher activity (or the activity class that the
 * system property start.activity names; start.row taps that row of a list screen), lets the main looper run (binding and starting the app's
 * services as the system would), prints the texts on screen and
 * writes a PNG of the window to target/start.png (or the file the property start.png names).
 * Not a test: it asserts nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // A second start in the same JVM only clears the offline flag and keeps the running
        // server.
        PodcastHost.start();
        Application context = RuntimeEnvironment.getApplication();
        // The system's part: every audio source plays 60 s, and the bound services answer.
        StartedServices.everySourcePlays(60000, 100);
        // Building it resets the static cache maps, playlists and LocalBroadcastManager, so it
        // must come before binding or launching anything.
        StartedServices services = new StartedServices();
        // Binding before the launch makes an activity's bindService during setup connect to these
        // instances' binders.
        services.bind(AudioCacheService.class, "AudioCache.action.START");
        services.bind(AudioService.class, "audio.action.START");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = System.getProperty("start.activity");
        if (name != null && !name.isEmpty()) {
            // A bare name such as "Foo" becomes the package name plus ".Foo"; a name with a dot,
            // such as "a.b.Foo", is used as it stands.
            intent = new Intent().setClassName(context, name.contains(".") ? name : context.getPackageName() + "." + name);
        }
        Class<? extends Activity> activityClass =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible before the services
        // get their turn.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        long end = System.currentTimeMillis() + 3000; // time for the feeds and files to come in
        // The condition turns true after about 3 s, well inside runUntil's own 30 s limit.
        services.runUntil(() -> System.currentTimeMillis() > end);
        String row = System.getProperty("start.row");
        if (row != null && !row.isEmpty()) {
            // A user's tap on that row of the list; the screen it starts is shown instead.
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The row must already be laid out on screen, since findViewHolderForAdapterPosition
            // only gives holders for bound rows; the property must parse as an int.
            list.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
            // Robolectric only records the started intent, so the next screen is built by hand
            // from it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(activityClass, next).setup().get();
            long later = System.currentTimeMillis() + 1000;
            services.runUntil(() -> System.currentTimeMillis() > later);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activityClass.getSimpleName() + " ==");
        printTexts(decor);
        // Math.max keeps createBitmap from getting a zero size when the window was never laid out;
        // such a window gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
            Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
        // Services are destroyed while the host is still up, so nothing they do on the way down
        // meets a closed port.
        services.destroyAll();
        PodcastHost.stop();
    }

    /**
     * Walks the tree depth first in child order and prints each non-empty TextView, which includes
     * buttons and edit fields. A view that is not VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
