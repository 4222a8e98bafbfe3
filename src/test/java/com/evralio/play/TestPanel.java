/*
 * Shared setup for the Robolectric tests. url() starts one PanelServer on sample data per JVM and
 * caches its address. mainActivity() points the app at that server, stores the demo credentials
 * and builds MainActivity, then waits until its channel grid has four children. waitFor() advances
 * the main looper between checks. field() reads private members by reflection, so renaming such a
 * field breaks the tests only at run time.
 */
package com.evralio.play;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.menu.MainActivity;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;

/** Test helpers: the panel stand-in on sample data, a logged-in TV screen, waiting on the UI thread. */
final class TestPanel {
    /**
     * Base address with a trailing slash, null until the first url() call; after that, every test
     * class in the JVM shares the same server.
     */
    private static String url;

    static String url() throws Exception {
        if (url == null) {
            url = "http://127.0.0.1:" + PanelServer.start(0, Paths.get("stubs/panel/data")).getAddress().getPort() + "/";
        }
        return url;
    }

    /** The TV screen after a login to the stand-in, with its channel grid loaded. */
    static MainActivity mainActivity() throws Exception {
        // Robolectric creates no manifest provider; Android creates Picasso's at start.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evralio.play.com.squareup.picasso");
        // The base URL and the credentials must be in place before the activity is built, because
        // setup() runs create, start and resume. demo/1234 must match account.txt in the data
        // folder, or the panel answers 401.
        LtvApp.setPanelBaseUrl(url());
        new PreferenceHelper(RuntimeEnvironment.getApplication()).setCredentials("demo", "1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four is the channel count the tests expect from the sample data. Changing that data
        // changes this count and makes every test time out here.
        waitFor(() -> grid(activity).getChildCount() == 4);
        return activity;
    }

    static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.channel_grid);
    }

    /** Runs the UI thread, 10 ms of its clock at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles 10 ms of the looper's clock and sleeps 10 ms of real time, so work on
        // other threads, such as HTTP loading, can post back. It throws after 501 failed rounds,
        // about five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses, so
        // the field must be declared directly there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
