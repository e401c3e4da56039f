/*
 * Covers the login flow under Robolectric against the bank server started once per class. Each
 * test starts from a reset TestHost and a freshly launched MainActivity on the login screen.
 * Credentials go in through TestHost.typeLogin, and the test then waits for the bank's answer
 * before checking fragments, field errors, dialogs and stored preferences. Local field checks run
 * before any request, so those tests assert right after the click. Settling after each test keeps
 * pending work from reaching the next.
 */
package ru.raltenor.cardscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.app.ProgressDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import ru.raltenor.cardscore.ui.ChangeCredentialsFragment;
import ru.raltenor.cardscore.ui.LoginFragment;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.core.bundle.CurrencyFormatter;
import ru.raltenor.TestHost;
import ru.raltenor.transport.TransportApp;
import ru.raltenor.transport.map.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set anew before each test by the launch; the helpers below read their views from it.
     */
    private MainActivity activity;

    /** Before the app starts: it reads the server's address when it is created. */
    @BeforeClass
    public static void bankServer() throws Exception {
        TestHost.startBank();
    }

    @Before
    public void loginScreen() throws Exception {
        TestHost.reset();
        // The launcher activity, which shows the login screen after the reset.
        activity = TestHost.launch();
    }

    @After
    public void settle() throws Exception {
        TestHost.settle();
    }

    /** Login at the bank's server loads the user, and the main screen shows the card's balance; the progress dialog showed meanwhile. */
    @Test
    public void loginOpensTheMainScreenWithTheCard() throws Exception {
        TestHost.typeLogin(activity, "ivanov", "Card2024");

        // tvBalance exists only once the user has loaded, so its presence marks the end of login.
        TestHost.waitUntil(() -> activity.findViewById(R.id.tvBalance) != null);
        // The content frame holds the map fragment even though the card's balance is on screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MapFragment);
        assertEquals(CurrencyFormatter.formatCurrency(activity, 1520.5, "RUR"),
                ((TextView) activity.findViewById(R.id.tvBalance)).getText().toString());
        // The earliest shown dialog must be the progress dialog, so it appeared before the main
        // screen did.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
    }

    /** Empty fields are not sent: each gets its error. */
    @Test
    public void loginWithEmptyFieldsShowsBothErrors() {
        // Nothing is typed, so both fields are empty; their errors are set before the click
        // returns, and the asserts follow it at once.
        activity.findViewById(R.id.btLogin).performClick();

        assertEquals("Необходимо ввести логин", ((TextInputLayout) activity.findViewById(R.id.tilLogin)).getError().toString());
        assertEquals("Необходимо ввести пароль", ((TextInputLayout) activity.findViewById(R.id.tilPassword)).getError().toString());
    }

    /** A wrong password: the server's message in the error dialog; the progress closes, the login screen stays. */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        TestHost.typeLogin(activity, "ivanov", "Card2025");

        // The error dialog comes only after the server answers, so the test polls for it.
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Неверный пароль", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The progress dialog, first in the shown list, must close even though login failed.
        TestHost.waitUntil(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(activity.findViewById(R.id.btLogin).isShown());
    }

    /**
     * Null when nothing is in flContent.
     */
    private Fragment content(MainActivity shown) {
        return shown.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Returns null instead of throwing when the layout has no error set, so asserts can check for
     * its absence.
     */
    private String error(int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /** A user who must change login and password gets the form first; new ones open the main screen and are kept. */
    @Test
    public void forcedCredentialsChangeOpensTheMainScreen() throws Exception {
        // This user must change the credentials, so the form replaces the main screen after login.
        TestHost.typeLogin(activity, "sidorov", "Temp0001");
        TestHost.waitUntil(() -> content(activity) instanceof ChangeCredentialsFragment);

        type(R.id.newLogin, "sidorov2");
        type(R.id.newPass, "Route2025");
        type(R.id.newPassAgain, "Route2025");
        // The form's submit button has the same btLogin id as the login screen's button.
        activity.findViewById(R.id.btLogin).performClick();

        // bottomNav exists only once the main screen is up.
        TestHost.waitUntil(() -> activity.findViewById(R.id.bottomNav) != null);
        assertTrue(content(activity) instanceof MapFragment);

        // the stored user and the last login have the new login
        activity.findViewById(R.id.menuSettings).performClick();
        TestHost.waitUntil(() -> activity.findViewById(R.id.login) != null);
        assertEquals("sidorov2", ((TextView) activity.findViewById(R.id.login)).getText().toString());
        // Exit asks first; button1 is the dialog's positive button.
        activity.findViewById(R.id.menuExit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        TestHost.waitUntil(() -> content(activity) instanceof LoginFragment);
        // The login field is filled in with the last login, which is now the changed one.
        assertEquals("sidorov2", ((TextView) activity.findViewById(R.id.etLogin)).getText().toString());
    }

    /** The credentials form sends nothing while a field is empty or the passwords differ. */
    @Test
    public void credentialsFormChecksItsFields() throws Exception {
        TestHost.typeLogin(activity, "sidorov", "Temp0001");
        TestHost.waitUntil(() -> content(activity) instanceof ChangeCredentialsFragment);

        // All three fields are empty, and each gets its own message without any request being
        // sent.
        activity.findViewById(R.id.btLogin).performClick();
        assertEquals("Необходимо ввести логин", error(R.id.newLoginLayout));
        assertEquals("Необходимо ввести новый пароль", error(R.id.newPassLayout));
        assertEquals("Необходимо ещё раз ввести новый пароль", error(R.id.newPassAgainLayout));

        type(R.id.newLogin, "sidorov2");
        type(R.id.newPass, "Route2025");
        type(R.id.newPassAgain, "Route2026");
        activity.findViewById(R.id.btLogin).performClick();
        // A filled login clears its earlier error, and the mismatch marks both password fields.
        assertEquals(null, error(R.id.newLoginLayout));
        assertEquals("Пароли не совпадают", error(R.id.newPassLayout));
        assertEquals("Пароли не совпадают", error(R.id.newPassAgainLayout));
        // The form is still shown, so nothing was submitted.
        assertTrue(content(activity) instanceof ChangeCredentialsFragment);
    }

    /** Exit asks first: "no" stays; "yes" clears the ticket and the user and shows the login screen with the last login. */
    @Test
    public void exitAsksThenReturnsToTheLoginScreen() throws Exception {
        TestHost.typeLogin(activity, "ivanov", "Card2024");
        TestHost.waitUntil(() -> activity.findViewById(R.id.tvBalance) != null);
        // After login both the ticket and the user are stored under these keys in the app's
        // preferences file.
        SharedPreferences stored = activity.getSharedPreferences("CardsCorePrefs", Context.MODE_PRIVATE);
        assertTrue(stored.contains("KEY_HASH") && stored.contains("KEY_USER"));

        activity.findViewById(R.id.menuExit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Вы действительно хотите выйти?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // button2 is the negative answer; idling the main looper lets any reaction to it run
        // before the check.
        dialog.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof MapFragment);

        activity.findViewById(R.id.menuExit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        TestHost.waitUntil(() -> content(activity) instanceof LoginFragment);
        assertEquals("ivanov", ((TextView) activity.findViewById(R.id.etLogin)).getText().toString());
        // A confirmed exit removes both keys, while the login field still offers the last login.
        assertFalse(stored.contains("KEY_HASH") || stored.contains("KEY_USER"));
    }

    /**
     * After a restart (the app created anew over the same storage, then its launcher) the stored
     * user, kept encrypted, is shown the main screen again.
     */
    @Test
    public void afterARestartTheUserGetsTheMainScreenAgain() throws Exception {
        TestHost.typeLogin(activity, "ivanov", "Card2024");
        TestHost.waitUntil(() -> activity.findViewById(R.id.tvBalance) != null);
        // Finishing the activity and closing all of them ends the first run while the shared
        // preferences stay.
        activity.finish();
        TestHost.closeAll();

        // A new TransportApp is attached to the running base context by reflection, since attach
        // cannot be called directly, and then created, so it starts over the same storage.
        TransportApp app = new TransportApp();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        // The launcher must reach the main screen from the stored user without anything being
        // typed.
        MainActivity again = TestHost.launch();

        TestHost.waitUntil(() -> again.findViewById(R.id.tvBalance) != null);
        assertTrue(content(again) instanceof MapFragment);
        // The stored user's text must not contain the login as written, as it is kept encrypted.
        assertFalse(again.getSharedPreferences("CardsCorePrefs", Context.MODE_PRIVATE).getString("KEY_USER", "").contains("ivanov"));
    }
}
