/*
 * Robolectric test that starts the app from its manifest launch intent with no stored user. It
 * checks that the main activity shows the login fragment with its two labelled fields and a
 * visible login button. The steps follow LaunchApp: install the key store provider, check the
 * application and launcher classes, set up the activity through an ActivityController, idle the
 * main looper, then inspect the views. The controller is kept so the activity can be taken down at
 * the end.
 */
package ru.raltenor.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import ru.raltenor.cardscore.R;
import ru.raltenor.cardscore.ui.LoginFragment;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The app as the manifest starts it, with no user stored: the login screen and its fields. */
    @Test
    public void withNoUserTheLauncherShowsTheLoginScreen() {
        AndroidKeyStoreProvider.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class the manifest names, so this checks that the
        // manifest names TransportApp.
        assertTrue(app instanceof TransportApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no launcher activity in the manifest the intent is null, and the test fails here
        // with a NullPointerException rather than an assertion message.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start, postCreate, resume and visible; the controller is kept because
        // it later drives pause, stop and destroy on the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Runs what the start posted to the main looper, such as a pending fragment commit, so the
        // checks below see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof LoginFragment);
        // The hints are compared as exact strings; a field without a hint gives null and fails
        // here with a NullPointerException.
        assertEquals("Логин", ((TextInputLayout) activity.findViewById(R.id.tilLogin)).getHint().toString());
        assertEquals("Пароль", ((TextInputLayout) activity.findViewById(R.id.tilPassword)).getHint().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btLogin).getVisibility());
        // leaving the app: no login screen of this test hears a later one
        controller.pause().stop().destroy();
    }
}
