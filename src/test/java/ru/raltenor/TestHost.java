package ru.raltenor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.raltenor.cardscore.R;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.stubs.AndroidKeyStoreProvider;
import ru.raltenor.stubs.BankServer;

/**
 * The host part of the tests, as a device and the bank would be: the bank server stand-in, the
 * device's key store and clock, and a user at the login screen.
 */
public final class TestHost {
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Before the app starts (from @BeforeClass): the app reads the server's address when it is created. */
    public static void startBank() throws Exception {
        BankServer.start();
    }

    /** Before each test: the bank's data as in its file, the key store, the real time on the device clock. */
    public static void reset() throws Exception {
        BankServer.reset();
        AndroidKeyStoreProvider.install();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs the main looper until done is true; fails after ten seconds. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The launcher's login screen, as the app starts with no user stored. */
    public static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** After each test: ends the launched activities, as leaving the app does, so that none of them hears a later test. */
    public static void finish() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
    }

    /** Types the login and password on the login screen and taps the login button. */
    public static void typeLogin(MainActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.etLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btLogin).performClick();
    }

    /** Logs in from the launcher and waits for the main screen's card tab. */
    public static MainActivity loginAs(String login, String password) throws Exception {
        MainActivity activity = launch();
        typeLogin(activity, login, password);
        waitUntil(() -> activity.findViewById(R.id.bottomNav) != null);
        return activity;
    }
}
