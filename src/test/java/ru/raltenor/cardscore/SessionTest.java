/*
 * Tests session keeping and expiry after login. Once the main screen is up the app schedules an
 * AlarmManager alarm at the bank's expiry time. A touch may ask the bank to extend it, firing the
 * alarm ends the session, and a stopped bank yields the generic error dialog. The alarm is read
 * through Robolectric's shadow AlarmManager, and the touch test moves the device clock forward
 * instead of waiting a minute.
 */
package ru.raltenor.cardscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import ru.raltenor.TestHost;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.stubs.BankServer;

/**
 * The session's clock is the device's, as on Android: SessionManager reads System.currentTimeMillis,
 * which Robolectric gives the device clock in the classes it instruments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.raltenor.cardscore.service.SessionManager")
public class SessionTest {
    private MainActivity activity;
    /**
     * Set by loginAs and null until then, so a test logs in before it reads any alarm.
     */
    private ShadowAlarmManager alarms;

    @BeforeClass
    public static void bankServer() throws Exception {
        TestHost.startBank();
    }

    /** The launcher's login screen. */
    @Before
    public void launch() throws Exception {
        TestHost.reset();
        activity = TestHost.launch();
    }

    @After
    public void settle() throws Exception {
        TestHost.settle();
    }

    /** A touch asks the bank to keep the session once more than a minute passed since its last expiry time. */
    @Test
    public void touchKeepsTheSessionAfterAMinute() throws Exception {
        loginAs("ivanov", "Card2024");
        // The alarm time before any touch is the baseline for both checks below.
        long expiry = alarms.peekNextScheduledAlarm().triggerAtTime;
        Thread.sleep(1000); // the bank's expiry times count in whole seconds
        touch();
        Thread.sleep(500); // time for a request that must not go
        shadowOf(Looper.getMainLooper()).idle();
        // A touch within the minute leaves the alarm unchanged, so no keep request went to the
        // bank.
        assertEquals(expiry, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Advances the device clock by 61 seconds, just over the minute, without any real waiting.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 61000);
        touch();
        // A later trigger time shows that the bank answered with a new expiry time.
        TestHost.waitUntil(() -> alarms.peekNextScheduledAlarm().triggerAtTime > expiry);
    }

    /** The bank's expiry time sets the alarm; when it goes off, the session ends with its dialog and the login screen. */
    @Test
    public void theExpiryAlarmEndsTheSession() throws Exception {
        loginAs("ivanov", "Card2024");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm lies more than fourteen minutes after the current time.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 14 * 60000);

        // Sends the alarm's PendingIntent by hand, as if the alarm had gone off.
        alarm.operation.send();
        TestHost.waitUntil(() -> activity.findViewById(R.id.etLogin) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Сессия истекла. Войдите снова", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Ending the session also leaves no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** The bank down: the error dialog tells what went wrong. */
    @Test
    public void errorsShowTheErrorDialog() throws Exception {
        // With the bank stopped before login, the login request fails and the generic error text
        // must appear.
        BankServer.stop();
        TestHost.typeLogin(activity, "ivanov", "Card2024");
        waitForDialog("В приложении произошла ошибка");
    }

    private void loginAs(String login, String password) throws Exception {
        TestHost.typeLogin(activity, login, password);
        TestHost.waitUntil(() -> activity.findViewById(R.id.bottomNav) != null);
        // The shadow is taken only after the main screen is up, and the test then waits, because
        // the alarm is set after login finishes.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        TestHost.waitUntil(() -> alarms.peekNextScheduledAlarm() != null);
    }

    private void touch() {
        // A single ACTION_DOWN at (10, 10) with zero times, dispatched through the activity so
        // that the activity's own touch handling sees it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static Dialog waitForDialog(String message) throws Exception {
        // Polls until the latest dialog is showing with exactly this message text.
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }
}
