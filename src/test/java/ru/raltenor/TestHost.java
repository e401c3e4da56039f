package ru.raltenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
    /** The screens started since the last reset(), which ends them. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Before the app starts (from @BeforeClass): the app reads the server's address when it is created. */
    public static void startBank() throws Exception {
        BankServer.start();
    }

    /**
     * Before each test: the screens that the last one left stop observing (the app's error and
     * progress events are app-wide, and would still reach them), the bank's data as in its file,
     * the key store, the real time on the device clock.
     */
    public static void reset() throws Exception {
        for (ActivityController<?> screen : screens) {
            if (screen.get() instanceof FragmentActivity) {
                end((FragmentActivity) screen.get(), ((FragmentActivity) screen.get()).getSupportFragmentManager());
            }
        }
        screens.clear();
        BankServer.reset();
        AndroidKeyStoreProvider.install();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The owner and its fragments reach the destroyed state, which ends their observers; their views stay as they are. */
    private static void end(LifecycleOwner owner, FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment.isAdded()) {
                end(fragment, fragment.getChildFragmentManager());
            }
        }
        ((LifecycleRegistry) owner.getLifecycle()).markState(Lifecycle.State.DESTROYED);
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
        MainActivity activity = start(MainActivity.class, null).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity and brings it to the resumed state, as Android would. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(activity, intent).setup();
        screens.add(screen);
        return screen;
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
