package ru.raltenor.cardscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.core.bundle.CurrencyFormatter;
import ru.raltenor.TestHost;
import ru.raltenor.transport.map.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private MainActivity activity;

    /** Before the app starts: it reads the server's address when it is created. */
    @BeforeClass
    public static void bankServer() throws Exception {
        TestHost.startBank();
    }

    @Before
    public void loginScreen() throws Exception {
        TestHost.reset();
        activity = TestHost.launch();
    }

    /**
     * Login at the bank's server loads the user, and the main screen shows the card's balance; the
     * progress dialog was up while the calls ran.
     */
    @Test
    public void loginOpensTheMainScreenWithTheCard() throws Exception {
        TestHost.typeLogin(activity, "ivanov", "Card2024");

        TestHost.waitUntil(() -> activity.findViewById(R.id.tvBalance) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MapFragment);
        assertEquals(CurrencyFormatter.formatCurrency(activity, 1520.5, "RUR"),
                ((TextView) activity.findViewById(R.id.tvBalance)).getText().toString());
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
    }

    /** Empty fields are not sent: each gets its error. */
    @Test
    public void loginWithEmptyFieldsShowsBothErrors() {
        activity.findViewById(R.id.btLogin).performClick();

        assertEquals("Необходимо ввести логин", ((TextInputLayout) activity.findViewById(R.id.tilLogin)).getError().toString());
        assertEquals("Необходимо ввести пароль", ((TextInputLayout) activity.findViewById(R.id.tilPassword)).getError().toString());
    }

    /** A wrong password: the server's message in the error dialog, and the login screen stays. */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        TestHost.typeLogin(activity, "ivanov", "Card2025");

        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Неверный пароль", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(activity.findViewById(R.id.btLogin).isShown());
    }
}
