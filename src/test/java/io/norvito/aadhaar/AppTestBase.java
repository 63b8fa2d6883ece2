package io.norvito.aadhaar;

import android.os.Looper;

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

    @After
    public void resetJvmWideState() throws Exception {
        Field factory = URL.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
        Field queue = NetworkRequestQueue.class.getDeclaredField("sRequestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((com.android.volley.RequestQueue) queue.get(null)).stop();
        }
        queue.set(null, null);
        Field client = NetworkRequestQueue.class.getDeclaredField("sAllAcceptingOkHttpClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, as replies from background threads arrive.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
