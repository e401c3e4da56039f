/*
 * Tests the change-login and change-password screens reached from the settings tab. Unlike the
 * other tests it drives the activities through ActivityController: main is a MainActivity logged
 * in before each test, and open and close step lifecycle states by hand, so the SecondaryActivity
 * in screen starts and finishes as Android would run it. A successful change ends with logInAgain,
 * which exits, checks the login offered, and proves that the old credentials fail and the new ones
 * work. Local field checks show at once, while the bank's refusals are awaited.
 */
package ru.raltenor.cardscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import ru.raltenor.TestHost;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.cardscore.ui.SecondaryActivity;
import ru.raltenor.stubs.BankServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The logged-in main activity, created anew before each test.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by open; a test must open a screen before type or error read from it.
     */
    private ActivityController<SecondaryActivity> screen;

    @BeforeClass
    public static void bankServer() throws Exception {
        TestHost.startBank();
    }

    /** ivanov logged in, on the settings tab. */
    @Before
    public void settingsTab() throws Exception {
        TestHost.reset();
        // Started through a controller with no intent, so that its lifecycle can be stepped later.
        main = TestHost.start(MainActivity.class, null);
        TestHost.typeLogin(main.get(), "ivanov", "Card2024");
        TestHost.waitUntil(() -> main.get().findViewById(R.id.bottomNav) != null);
        main.get().findViewById(R.id.menuSettings).performClick();
        // changeLogin exists only once the settings tab is shown.
        TestHost.waitUntil(() -> main.get().findViewById(R.id.changeLogin) != null);
    }

    @After
    public void settle() throws Exception {
        TestHost.settle();
    }

    /** The settings tab shows the login; the new login is stored, confirmed, and the next login needs it. */
    @Test
    public void changeLoginThenTheNextLoginNeedsIt() throws Exception {
        assertEquals("ivanov", text(main.get().findViewById(R.id.login)));
        open(R.id.changeLogin);
        type(R.id.newLogin, "ivanov.new");
        type(R.id.password, "Card2024");
        screen.get().findViewById(R.id.btDone).performClick();

        // Success shows a dialog, and confirming it finishes the screen.
        Dialog dialog = waitForDialog("Логин успешно изменён");
        dialog.findViewById(android.R.id.button1).performClick();
        TestHost.waitUntil(() -> screen.get().isFinishing());
        // close brings main back to resumed, after which the settings tab shows the new login.
        close();
        assertEquals("ivanov.new", text(main.get().findViewById(R.id.login)));

        // The old login with the unchanged password gets the wrong-login refusal, and the new
        // login with that password gets in.
        logInAgain("ivanov", "Card2024", "Неверный логин", "ivanov.new", "Card2024");
    }

    /** An empty field, the current login, or a wrong password (the server's 702) each land on their field. */
    @Test
    public void changeLoginErrorsGoToTheirFields() throws Exception {
        open(R.id.changeLogin);
        // The password is left empty too; its layout only needs to have some error.
        type(R.id.newLogin, "");
        screen.get().findViewById(R.id.btDone).performClick();
        assertEquals("Необходимо ввести логин", error(R.id.newLoginLayout));
        assertNotNull(error(R.id.passwordLayout));

        // The current login is blocked by the local check, which also clears the password error.
        type(R.id.newLogin, "ivanov");
        type(R.id.password, "Card2024");
        screen.get().findViewById(R.id.btDone).performClick();
        assertEquals("Новый логин должен отличаться от текущего", error(R.id.newLoginLayout));
        assertNull(error(R.id.passwordLayout));

        // This passes the local checks, so the request goes out and the bank's refusal arrives
        // later on the password field, with the login error cleared.
        type(R.id.newLogin, "ivanov.new");
        type(R.id.password, "wrong");
        screen.get().findViewById(R.id.btDone).performClick();
        TestHost.waitUntil(() -> error(R.id.passwordLayout) != null);
        assertEquals("Неверный пароль", error(R.id.passwordLayout));
        assertNull(error(R.id.newLoginLayout));
    }

    /** The password changes at the bank, the screen confirms and closes, and the next login needs the new one. */
    @Test
    public void changePasswordThenTheNextLoginNeedsIt() throws Exception {
        open(R.id.changePassword);
        type(R.id.oldPass, "Card2024");
        type(R.id.newPass, "Card2025");
        type(R.id.newPassAgain, "Card2025");
        screen.get().findViewById(R.id.btDone).performClick();

        waitForDialog("Пароль успешно изменён").findViewById(android.R.id.button1).performClick();
        TestHost.waitUntil(() -> screen.get().isFinishing());
        close();

        // The old password gets the wrong-password refusal, and the same login with the new
        // password gets in.
        logInAgain("ivanov", "Card2024", "Неверный пароль", "ivanov", "Card2025");
    }

    /** Empty fields and new passwords that differ get their errors; a wrong current password the error dialog; a refused new password (702) both new-password fields. */
    @Test
    public void changePasswordErrorsGoToTheirFields() throws Exception {
        open(R.id.changePassword);
        // All three fields are empty.
        screen.get().findViewById(R.id.btDone).performClick();
        assertEquals("Необходимо ввести текущий пароль", error(R.id.oldPassLayout));
        assertEquals("Необходимо ввести новый пароль", error(R.id.newPassLayout));
        assertEquals("Необходимо ещё раз ввести новый пароль", error(R.id.newPassAgainLayout));

        type(R.id.oldPass, "Card2024");
        type(R.id.newPass, "Card2025");
        type(R.id.newPassAgain, "Card2026");
        screen.get().findViewById(R.id.btDone).performClick();
        // Here the mismatch marks the repeat field, and the current-password error clears.
        assertNull(error(R.id.oldPassLayout));
        assertEquals("Пароли не совпадают", error(R.id.newPassAgainLayout));

        // A wrong current password passes the local checks; the bank's refusal comes as a dialog,
        // not as a field error.
        type(R.id.oldPass, "wrong");
        type(R.id.newPassAgain, "Card2025");
        screen.get().findViewById(R.id.btDone).performClick();
        waitForDialog("Неверный текущий пароль").findViewById(android.R.id.button1).performClick();
        assertNull(error(R.id.oldPassLayout));

        // A new password equal to the current one is sent, and the refusal marks both new-password
        // fields once it arrives.
        type(R.id.oldPass, "Card2024");
        type(R.id.newPass, "Card2024");
        type(R.id.newPassAgain, "Card2024");
        screen.get().findViewById(R.id.btDone).performClick();
        TestHost.waitUntil(() -> error(R.id.newPassLayout) != null);
        assertEquals("Новый пароль должен отличаться от текущего", error(R.id.newPassLayout));
        assertEquals("Новый пароль должен отличаться от текущего", error(R.id.newPassAgainLayout));
    }

    /** A ticket the bank no longer knows (1010) ends the session: the screen closes, the login screen comes back. */
    @Test
    public void anUnknownTicketEndsTheSessionAndClosesTheScreen() throws Exception {
        open(R.id.changePassword);
        // Resetting the bank after login leaves the app holding a ticket the bank does not know.
        BankServer.reset();
        type(R.id.oldPass, "Card2024");
        type(R.id.newPass, "Card2025");
        type(R.id.newPassAgain, "Card2025");
        screen.get().findViewById(R.id.btDone).performClick();

        TestHost.waitUntil(() -> screen.get().isFinishing());
        // The screen finishes with RESULT_CANCELED rather than a success result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        close();
        TestHost.waitUntil(() -> main.get().findViewById(R.id.etLogin) != null);
        // Ending the session also leaves no alarm scheduled.
        assertNull(shadowOf((AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    /** Taps a settings item and opens its screen as Android would: the main screen goes to the back. */
    private void open(int item) {
        main.get().findViewById(item).performClick();
        // Under Robolectric the click only records the intent, so it is fetched here and started
        // by hand.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main pauses before the new screen starts and stops after it, the order Android uses when
        // an activity opens on top.
        main.pause();
        screen = TestHost.start(SecondaryActivity.class, intent);
        main.stop();
    }

    /** The finished screen goes, the main screen comes back. */
    private void close() {
        screen.pause();
        // Main restarts and resumes before the finished screen stops and is destroyed, the order
        // used when returning to it.
        main.restart().start().resume();
        screen.stop().destroy();
    }

    /** Exits to the login screen, which offers the current login; the old credentials fail and the new ones open the main screen. */
    private void logInAgain(String oldLogin, String oldPassword, String refusal, String login, String password) throws Exception {
        main.get().findViewById(R.id.menuExit).performClick();
        // A null message accepts any showing dialog, here the exit confirmation.
        waitForDialog(null).findViewById(android.R.id.button1).performClick();
        TestHost.waitUntil(() -> main.get().findViewById(R.id.etLogin) != null);
        // The login screen offers the latest login, so after a login change it shows the new one.
        assertEquals(login, text(main.get().findViewById(R.id.etLogin)));
        TestHost.typeLogin(main.get(), oldLogin, oldPassword);
        // Each refusal dialog is dismissed so that the next attempt starts without it.
        waitForDialog(refusal).findViewById(android.R.id.button1).performClick();
        TestHost.typeLogin(main.get(), login, password);
        TestHost.waitUntil(() -> main.get().findViewById(R.id.bottomNav) != null);
    }

    private void type(int id, String text) {
        ((EditText) screen.get().findViewById(id)).setText(text);
    }

    private String error(int id) {
        CharSequence error = ((TextInputLayout) screen.get().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static Dialog waitForDialog(String message) throws Exception {
        // A null message matches any showing dialog without reading its text.
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (message == null || message.equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)))));
        return ShadowDialog.getLatestDialog();
    }
}
