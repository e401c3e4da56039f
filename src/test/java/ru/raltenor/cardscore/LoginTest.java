package ru.raltenor.cardscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @After
    public void leave() {
        TestHost.finish();
    }

    /** Login at the bank's server loads the user, and the main screen shows the card's balance. */
    @Test
    public void loginOpensTheMainScreenWithTheCard() throws Exception {
        TestHost.typeLogin(activity, "ivanov", "Card2024");

        TestHost.waitUntil(() -> activity.findViewById(R.id.tvBalance) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MapFragment);
        assertEquals(CurrencyFormatter.formatCurrency(activity, 1520.5, "RUR"),
                ((TextView) activity.findViewById(R.id.tvBalance)).getText().toString());
    }

    /** Empty fields are not sent: each gets its error. */
    @Test
    public void loginWithEmptyFieldsShowsBothErrors() {
        activity.findViewById(R.id.btLogin).performClick();

        assertEquals("Необходимо ввести логин", ((TextInputLayout) activity.findViewById(R.id.tilLogin)).getError().toString());
        assertEquals("Необходимо ввести пароль", ((TextInputLayout) activity.findViewById(R.id.tilPassword)).getError().toString());
    }
}
