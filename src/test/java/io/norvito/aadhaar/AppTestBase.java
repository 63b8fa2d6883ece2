package io.norvito.aadhaar;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import io.norvito.aadhaar.host.UidaiServer;
import io.norvito.aadhaar.network.NetworkRequestQueue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric makes a new AadharApplication for every test, while its onCreate sets the JVM-wide URL
 * stream handler factory (allowed once per JVM) and the network singletons keep the first
 * application's cookies and cache: both are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected UidaiServer server;

    /**
     * Starts the UIDAI stand-in server with the sample residents; the app reaches it as its proxy.
     */
    protected void startServer() throws Exception {
        server = new UidaiServer("stubs/uidai-residents.json");
        server.start();
    }

    @After
    public void resetJvmWideState() throws Exception {
        // Runs what the test left queued, as a live main looper would: ButterKnife's debounced
        // clicks re-enable themselves (a static flag) through such a post.
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) {
            server.stop();
        }
        Field factory = URL.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
        Field queue = NetworkRequestQueue.class.getDeclaredField("sRequestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((com.android.volley.RequestQueue) queue.get(null)).stop();
        }
        queue.set(null, null);
        Field client = NetworkRequestQueue.class.getDeclaredField("sOkHttpClient");
        client.setAccessible(true);
        client.set(null, null);
        // The support library's snackbar manager is JVM-wide too: a snackbar a test leaves showing
        // would keep the next test's first snackbar queued behind it, where it is held only weakly.
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager")
                .getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, as replies from background threads arrive.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    /**
     * Waits until no snackbar shows. The support library's snackbar manager holds a snackbar queued
     * behind another only weakly, so a garbage collection can drop it unseen: a step that shows a
     * snackbar waits for the last one to go first.
     */
    protected static void waitForNoSnackbar(Activity activity) throws Exception {
        waitFor(() -> snackbarText(activity) == null);
    }

    /**
     * The text of the snackbar the activity shows, or null.
     */
    protected static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
