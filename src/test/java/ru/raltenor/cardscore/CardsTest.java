/*
 * Drives the cards part of the app under Robolectric against the bank server started once per
 * class. TestHost logs a user in, the tests poll with waitUntil until the data loaded in the
 * background reaches the views, and then they read those views by id. TestHost is reset before
 * each test and settled after it, so no login or pending work carries into the next. The card tab
 * sits two fragment managers deep. Money values are compared with CurrencyFormatter output instead
 * of literal strings.
 */
package ru.raltenor.cardscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import ru.raltenor.TestHost;
import ru.raltenor.cardscore.ui.CardInfoFragment;
import ru.raltenor.cardscore.ui.CardsFragment;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.cardscore.ui.NoCardsFragment;
import ru.raltenor.cardscore.ui.SecondaryActivity;
import ru.raltenor.core.bundle.CurrencyFormatter;
import ru.raltenor.core.util.DatesKt;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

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

    /**
     * The tab content lives in the child fragment manager of the fragment in flContent; if
     * flContent holds nothing, the second lookup throws on null.
     */
    private static Fragment cardTab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent)
                .getChildFragmentManager().findFragmentById(R.id.navContent);
    }

    /**
     * Throws if the id is missing or is not a TextView; callers wait for views that load late
     * before reading them.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The card tab: the card's picture from the bank, its balance in roubles (white, as it is positive) and the last week. */
    @Test
    public void cardTabShowsTheCardItsBalanceAndThePeriod() throws Exception {
        MainActivity activity = TestHost.loginAs("ivanov", "Card2024");

        ImageView picture = activity.findViewById(R.id.preview);
        // the stand-in's picture is 172 px wide, the placeholder 320
        TestHost.waitUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 172);
        assertTrue(cardTab(activity) instanceof CardsFragment);
        TextView balance = activity.findViewById(R.id.tvBalance);
        // Both sides are formatted the same way, so the check is for the amount and currency, not
        // a fixed spelling.
        assertEquals(CurrencyFormatter.formatCurrency(activity, 1520.5, "RUR"), balance.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.white), balance.getCurrentTextColor());
        // The expected period runs from seven calendar days back to today, both ends in the app's
        // long-date format joined by an em dash.
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        assertEquals(DatesKt.formatLongDate(weekAgo.getTime()) + " — " + DatesKt.formatLongDate(Calendar.getInstance().getTime()),
                text(activity, R.id.tvTransactionsDates));
    }

    /** A card in euros: its balance in euros. */
    @Test
    public void aCardInAnotherCurrencyShowsItsBalanceInIt() throws Exception {
        MainActivity activity = TestHost.loginAs("smirnov", "Euro2024");
        // Waits for the view to exist and to hold text, since the balance fills in after login.
        TestHost.waitUntil(() -> activity.findViewById(R.id.tvBalance) != null && text(activity, R.id.tvBalance).length() > 0);
        assertEquals(CurrencyFormatter.formatCurrency(activity, 75.0, "EUR"), text(activity, R.id.tvBalance));
    }

    /** Without a card: NoCardsFragment, whose refresh asks the bank for the user again (the spinner shows meanwhile). */
    @Test
    public void userWithoutACardGetsNoCardsAndRefreshReloadsTheUser() throws Exception {
        MainActivity activity = TestHost.loginAs("petrov", "NoCard77");
        TestHost.waitUntil(() -> cardTab(activity) instanceof NoCardsFragment);

        View progress = activity.findViewById(R.id.progress);
        View refresh = activity.findViewById(R.id.btRefresh);
        refresh.performClick();
        // one task at a time, so that the spinner's moment is seen
        boolean spinnerSeen = false;
        // Runs main-looper tasks one at a time and checks after each one whether the spinner shows
        // while the button is hidden; the loop ends once that moment was seen and the button is
        // back, or throws after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !(spinnerSeen && refresh.isShown()); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            spinnerSeen |= progress.isShown() && !refresh.isShown();
            // An idle looper means the bank's answer has not come back yet, so the thread sleeps
            // briefly instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // After the reload this user still has no card, so the same fragment type remains.
        assertTrue(cardTab(activity) instanceof NoCardsFragment);
    }

    /** The info icon opens the card's details; a pull asks the bank for the balance again; Up closes the screen. */
    @Test
    public void cardInfoShowsTheCardAndPullRefreshesTheBalance() throws Exception {
        MainActivity main = TestHost.loginAs("ivanov", "Card2024");
        TestHost.waitUntil(() -> main.findViewById(R.id.ivInfo) != null);
        main.findViewById(R.id.ivInfo).performClick();

        // The click asked for the details screen; startNext yields that activity, which must be a
        // SecondaryActivity.
        SecondaryActivity info = (SecondaryActivity) TestHost.startNext(main);
        TestHost.waitUntil(() -> ((TextView) info.findViewById(R.id.asOfDate)).length() > 0);
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof CardInfoFragment);
        // The expected values are those the bank server returns for this user: the masked number,
        // the expiry, incoming, outgoing and available amounts.
        assertEquals("4276********1234", text(info, R.id.cardNumber));
        assertEquals("08/29", text(info, R.id.validTill));
        assertEquals(CurrencyFormatter.formatCurrency(info, 200.0, "RUR"), text(info, R.id.sumPrihod));
        assertEquals(CurrencyFormatter.formatCurrency(info, 92.0, "RUR"), text(info, R.id.sumRashod));
        assertEquals(CurrencyFormatter.formatCurrency(info, 1520.5, "RUR"), text(info, R.id.sumDost));

        // the bank dates each balance to the second
        String asOf = text(info, R.id.asOfDate);
        // Sleeping past a full second makes the refreshed balance's date differ from the one read
        // here.
        Thread.sleep(1100);
        // a pull ends in the layout's listener once its spinner has been drawn to the end, which
        // Robolectric doesn't draw
        SwipeRefreshLayout swipe = info.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        // Calling the layout's own listener after setRefreshing(true) leaves the screen in the
        // same state as after a real pull.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Waits for both the new date and the spinner to stop, so the assertion below runs after
        // the refresh finished.
        TestHost.waitUntil(() -> !text(info, R.id.asOfDate).equals(asOf) && !swipe.isRefreshing());
        assertNotEquals(asOf, text(info, R.id.asOfDate));

        // The home item is the action bar's Up, and selecting it must finish the details screen.
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }
}
