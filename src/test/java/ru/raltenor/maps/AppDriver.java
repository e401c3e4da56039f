/*
 * Host code, not part of the app: under Robolectric started services don't run by themselves.
 * This runs each service the app started the way Android would (one instance per class, created
 * once, then a start command per intent), and the main looper, until a condition holds. Tests
 * share one process, so a test starts with QueuedService's static request queue empty, as a new
 * process would, and finish() ends the test's services, as leaving the app does, so that answers
 * still on their way reach no later test; its activities start through TestHost, which ends them.
 */
package ru.raltenor.maps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.raltenor.TestHost;
import ru.raltenor.base.services.QueuedService;

public class AppDriver {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts start commands across all services, so each gets a distinct id starting at 1.
     */
    private int startId;

    public AppDriver() throws Exception {
        // Reads the private static queue by reflection; if no field has that name, the constructor
        // throws.
        Field queue = QueuedService.class.getDeclaredField("queue");
        queue.setAccessible(true);
        ((Collection<?>) queue.get(null)).clear();
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        return TestHost.start(type, intent).get();
    }

    /** Fails when done doesn't hold within 30 s. */
    @SuppressWarnings("unchecked")
    public void runUntil(BooleanSupplier done) throws Exception {
        // The 30 s deadline is wall-clock time, checked once per round.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every service start requested so far, including those made during the
            // previous round.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                }
                // Each intent becomes one start command on the class's single instance, with flags
                // 0.
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs main-looper work falling due within the next 100 ms of looper time, then sleeps
            // briefly so background threads can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public void finish() {
        // Destroys every service created through runUntil, calling onDestroy on each.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }
}
