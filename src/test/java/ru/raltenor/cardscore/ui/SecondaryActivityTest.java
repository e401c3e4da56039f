/*
 * Starts the secondary screen from the main one with a fragment class that is a static nested
 * class, and checks that the screen's content frame holds an instance of it. The bank server
 * starts once for the class; each test resets the host first and settles afterwards.
 */
package ru.raltenor.cardscore.ui;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.raltenor.TestHost;
import ru.raltenor.cardscore.R;

@RunWith(RobolectricTestRunner.class)
public class SecondaryActivityTest {

    /**
     * Public, static and with an implicit no-argument constructor, as the fragment manager needs;
     * its binary name carries a '$'.
     */
    public static class NestedFragment extends Fragment {
    }

    @BeforeClass
    public static void bankServer() throws Exception {
        TestHost.startBank();
    }

    @Before
    public void reset() throws Exception {
        TestHost.reset();
    }

    @After
    public void settle() throws Exception {
        TestHost.settle();
    }

    /** The screen starts with a fragment class nested in another class, and shows it. */
    @Test
    public void aNestedFragmentClassIsShown() throws Exception {
        MainActivity main = TestHost.launch();
        SecondaryActivity.Companion.startFragmentActivity(main, NestedFragment.class, null);
        // Builds the activity that the start call above asked for, from main.
        SecondaryActivity screen = (SecondaryActivity) TestHost.startNext(main);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof NestedFragment);
    }
}
