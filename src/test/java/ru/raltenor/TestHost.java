/*
 * Static helpers that the Robolectric tests call in a fixed order: startBank once per class, reset
 * before each test, the start methods to open screens, and settle after each test. Every activity
 * opened through start is recorded in a shared list, which closeAll walks to destroy those still
 * alive before emptying it. All looper work goes through the shadow of the main Looper.
 */
package ru.raltenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import ru.raltenor.cardscore.R;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.stubs.AndroidKeyStoreProvider;
import ru.raltenor.stubs.BankServer;

/**
 * The host part of the tests, as a device and the bank would be: the bank server stand-in, the
 * device's key store and clock, and a user at the login screen.
 */
public final class TestHost {
    /** The activities launched here; closeAll() ends them, so no screen of an earlier test observes the app's shared data. */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Before the app starts (from @BeforeClass): the app reads the server's address when it is created. */
    public static void startBank() throws Exception {
        BankServer.start();
    }

    /** Before each test: the bank's data as in its file, the key store, the real time on the device clock. */
    public static void reset() throws Exception {
        closeAll();
        BankServer.reset();
        AndroidKeyStoreProvider.install();
        // Sets the Robolectric clock to the host's wall time, so the times the app reads match
        // real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * After each test (from @After): runs the main looper until the app has posted nothing to it
     * for half a second, so that the answers still under way are delivered. Robolectric drops the
     * looper's tasks between tests, and a LiveData whose post is dropped (the app's progress and
     * error streams are shared) never posts again.
     */
    public static void settle() throws Exception {
        // A ten-second cap, so a looper that keeps receiving work cannot hang the test.
        long end = System.currentTimeMillis() + 10000;
        // quiet marks when work was last found; the loop checks every 10 ms and ends, without
        // failing, after 500 ms with nothing to run or at the cap.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 500 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis();
            }
        }
    }

    /** Runs the main looper until done is true; fails after ten seconds. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        // Unlike settle, a timeout here fails; done is checked before each idle, so a condition
        // that is already true returns at once without running the looper.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The launcher's login screen, as the app starts with no user stored. */
    public static MainActivity launch() {
        return start(MainActivity.class, null).get();
    }

    /** The activity that from asked Android to start last, started as Android would. */
    public static Activity startNext(Activity from) throws Exception {
        // If from started nothing, intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
    }

    /** Starts the activity and brings it to the resumed state, as Android would. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // Robolectric's setup drives create, start, postCreate, resume and visible in that order.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        launched.add(controller);
        // Idling afterwards runs the work the activity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Ends the launched activities that are still alive, as leaving the app does (their windows
     * belong to the test that made them and are left alone).
     */
    public static void closeAll() {
        for (ActivityController<?> controller : launched) {
            // Activities that are already destroyed are skipped, so an activity finished during a
            // test is not destroyed a second time.
            if (!controller.get().isDestroyed()) {
                // Pause and stop run first, so the activity passes through its lifecycle in order
                // before destroy.
                ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(controller.pause().stop().get());
            }
        }
        // Clearing the list keeps a later call from visiting the controllers of an earlier test.
        launched.clear();
    }

    /** Types the login and password on the login screen and taps the login button. */
    public static void typeLogin(MainActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.etLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        // The click only starts the login; its outcome arrives later through the looper, which
        // loginAs waits on.
        activity.findViewById(R.id.btLogin).performClick();
    }

    /** Logs in from the launcher and waits for the main screen's card tab. */
    public static MainActivity loginAs(String login, String password) throws Exception {
        MainActivity activity = launch();
        typeLogin(activity, login, password);
        // Login completes asynchronously; bottomNav appearing in the view tree is the signal,
        // while waitUntil idles the looper.
        waitUntil(() -> activity.findViewById(R.id.bottomNav) != null);
        return activity;
    }
}
