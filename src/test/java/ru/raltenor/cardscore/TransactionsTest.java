/*
 * Drives the card's operations screen under Robolectric against the bank server that TestHost
 * starts once for the class. Each test logs in afresh and waits for the first tab to hold its 36
 * operations, then works the views as a user would. The helpers find a tab's fragment view by
 * operation type, wait for rows to be laid out, tap through the RecyclerView's own touch handling,
 * and build expected strings with the app's currency and date formatters, so the assertions follow
 * those formats rather than fixed text.
 */
package ru.raltenor.cardscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import ru.raltenor.TestHost;
import ru.raltenor.cardscore.model.CardTransaction;
import ru.raltenor.cardscore.ui.MainActivity;
import ru.raltenor.cardscore.ui.SecondaryActivity;
import ru.raltenor.cardscore.ui.TransactionListFragment;
import ru.raltenor.core.bundle.CurrencyFormatter;
import ru.raltenor.core.util.DatesKt;
import ru.raltenor.stubs.BankServer;

/** The card's operations: the period from the filter, the three tabs with paging, an operation's details. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * Milliseconds in an hour, as a long, so day arithmetic such as 36 * 24 * HOUR is done in
     * long.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Set afresh before each test by logging in, and every helper reaches the views through it.
     */
    private MainActivity activity;

    @BeforeClass
    public static void bankServer() throws Exception {
        TestHost.startBank();
    }

    @Before
    public void cardsScreen() throws Exception {
        TestHost.reset();
        // Returns the main screen once logged in, with the default filter's week of operations
        // loading from there.
        activity = TestHost.loginAs("ivanov", "Card2024");
        // the default week: more than one page of 30 operations done
        TestHost.waitUntil(() -> count(CardTransaction.typeDone) == 36);
    }

    @After
    public void settle() throws Exception {
        // Runs after every test, whether it passed or failed.
        TestHost.settle();
    }

    /** The filter's picker opens on the last seven days; the range picked is shown and each tab lists its operations. */
    @Test
    public void filterPicksThePeriodThatTheTabsList() throws Exception {
        // Before any pick, the header reads the default week, from seven days ago to today, in the
        // app's long date format.
        assertEquals(period(daysAgo(7), daysAgo(0)), text(activity.findViewById(R.id.tvTransactionsDates)));

        // Picks 36 to 34 days ago through the dialog, which makes the tabs reload for that range.
        pickPeriod();

        // only the trip 35.4 days ago is in this range
        TestHost.waitUntil(() -> count(CardTransaction.typeDone) == 1);
        assertEquals(period(daysAgo(36), daysAgo(34)), text(activity.findViewById(R.id.tvTransactionsDates)));
        assertTrue(texts(row(CardTransaction.typeDone, 0)).contains(money(-83, true)));
        // An empty tab shows its empty view instead of rows; the wait is for that view, and the
        // count then confirms the adapter holds nothing.
        TestHost.waitUntil(() -> tab(CardTransaction.typeAuth).findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, count(CardTransaction.typeAuth));
    }

    /** Rows show date, signed and coloured amount and commissions; all pages and tabs list theirs. */
    @Test
    public void tabsListTheirOperations() throws Exception {
        // Row 4 is an income; row() scrolls it into view and waits until its amount is shown.
        View income = row(CardTransaction.typeDone, 4);
        TextView amount = income.findViewById(R.id.tvAmount);
        // Colours are compared as resolved colour ints, so the income must use exactly the green
        // resource.
        assertEquals(activity.getResources().getColor(R.color.green), amount.getCurrentTextColor());
        // The row's shown texts in layout order: its date, read back from the row itself so no
        // time zone is assumed, then the signed income, the commission label and the signed
        // commission.
        assertEquals(Arrays.asList(text(income.findViewById(R.id.tvDate)), money(1000, true),
                "Комиссия за пополнение", money(-10, true)), texts(income));
        TextView expense = row(CardTransaction.typeDone, 0).findViewById(R.id.tvAmount);
        // An expense shows its minus sign and is coloured red.
        assertEquals(money(-46, true), text(expense));
        assertEquals(activity.getResources().getColor(R.color.red), expense.getCurrentTextColor());
        // the last row is on the second page
        assertTrue(texts(row(CardTransaction.typeDone, 35)).contains(money(-46, true)));

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Selecting the third tab creates its fragment later, so tab() can return null at first,
        // and the wait checks for that before counting its three operations.
        TestHost.waitUntil(() -> tab(CardTransaction.typeCancel) != null && count(CardTransaction.typeCancel) == 3);
        assertTrue(texts(row(CardTransaction.typeCancel, 0)).contains(money(-500, true)));
    }

    /** A load that fails shows the retry row; a tap on its retry button loads the operations again. */
    @Test
    public void failedLoadShowsRetryThatLoadsAgain() throws Exception {
        // From here until down(false), the server's answers fail.
        BankServer.down(true);
        // The new period makes every tab load, and every load fails.
        pickPeriod();
        // Both tabs must show their retry row before the server comes back.
        TestHost.waitUntil(() -> retryShown(CardTransaction.typeDone) && retryShown(CardTransaction.typeAuth));

        BankServer.down(false);
        // With the server back, only the first tab's retry is tapped.
        tap(tab(CardTransaction.typeDone).findViewById(R.id.btRefresh));
        // the auth tab has no operations in the period: its failure clears all the same
        TestHost.waitUntil(() -> count(CardTransaction.typeDone) == 1 && !retryShown(CardTransaction.typeDone)
                && !retryShown(CardTransaction.typeAuth));
        assertTrue(texts(row(CardTransaction.typeDone, 0)).contains(money(-83, true)));
    }

    /** Tapping an operation opens its details: date, income and amount, commission, description, balance after. */
    @Test
    public void tappingAnOperationShowsItsDetails() throws Exception {
        RecyclerView list = tab(CardTransaction.typeDone).findViewById(R.id.recyclerViewLayout);
        View income = row(CardTransaction.typeDone, 4);
        // A down and an up 50 ms later at the row's centre, in the list's coordinates: the row is
        // the holder's item view, a direct child of the list, so its getX and getY are already
        // relative to it.
        long time = SystemClock.uptimeMillis();
        float x = income.getX() + income.getWidth() / 2f;
        float y = income.getY() + income.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The tap starts the details screen; its intent is taken from the shadow and built into a
        // real activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<SecondaryActivity> screen = Robolectric.buildActivity(SecondaryActivity.class, intent).setup();
        SecondaryActivity details = screen.get();
        // The details as label and value pairs in layout order, with the date taken as now minus
        // 17 hours in the app's long format and the balance after as 1741.5.
        assertEquals(Arrays.asList("Дата", DatesKt.formatLongDate(new Date(System.currentTimeMillis() - 17 * HOUR)),
                "Приход", money(1000, true), "Комиссия за пополнение", money(-10, true),
                "Описание", "Пополнение в банкомате", "Остаток", money(1741.5, true)),
                texts(details.findViewById(R.id.llTransaction)));
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_operation_done,
                shadowOf(((ImageView) details.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        // Takes the details screen down so it doesn't outlive the test.
        screen.pause().stop().destroy();
    }

    /** A finger's tap on view in a list, as the list's touch handling gets it. */
    private static void tap(View view) {
        // The view's own centre, to which each ancestor's offset is added below.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        View list = view;
        // The view must sit inside a RecyclerView. The walk adds every offset up to, but not
        // including, the list's own: a 40 px wide button at x 10 in a row at x 200 gives 20 + 10 +
        // 200 = 230.
        for (; !(list instanceof RecyclerView); list = (View) list.getParent()) {
            x += list.getX();
            y += list.getY();
        }
        long time = SystemClock.uptimeMillis();
        // Down, then up 50 ms later, sent to the list so its item touch handling sees one tap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the filter icon; the picker opens on the last seven days; picks 36 to 34 days ago. */
    private void pickPeriod() {
        // The click posts the dialog, and idling the main looper shows it before getLatestDialog
        // reads it.
        activity.findViewById(R.id.ivFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<DatePicker> pickers = new ArrayList<>();
        // Pickers are collected in view-tree order: the first is the start of the range, the
        // second its end.
        collect(dialog.getWindow().getDecorView(), pickers, DatePicker.class);
        // Only the day of month is compared against seven days ago and today.
        assertEquals(calendar(daysAgo(7)).get(Calendar.DAY_OF_MONTH), pickers.get(0).getDayOfMonth());
        assertEquals(calendar(daysAgo(0)).get(Calendar.DAY_OF_MONTH), pickers.get(1).getDayOfMonth());
        Calendar from = calendar(daysAgo(36));
        Calendar to = calendar(daysAgo(34));
        // Calendar months are 0-based, as updateDate expects, so they pass straight through.
        pickers.get(0).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        pickers.get(1).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the picked range.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private View tab(int type) {
        // The path is the activity's content fragment, then its navigation content, then one child
        // fragment per tab.
        Fragment nav = activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
        Fragment cards = nav.getChildFragmentManager().findFragmentById(R.id.navContent);
        for (Fragment fragment : cards.getChildFragmentManager().getFragments()) {
            // A tab matches when its params.position equals the type, so the type constants double
            // as tab positions. Every child must be a TransactionListFragment for the cast to
            // hold, and null means the tab's fragment isn't attached yet.
            if (((TransactionListFragment) fragment).params.position == type) return fragment.getView();
        }
        return null;
    }

    private boolean retryShown(int type) {
        // A tab without a retry row has no such view; isShown also needs every ancestor visible.
        View retry = tab(type).findViewById(R.id.btRefresh);
        return retry != null && retry.isShown();
    }

    private int count(int type) {
        // Counts the adapter's items rather than the laid-out rows, so later pages count too; the
        // tab must exist.
        return ((RecyclerView) tab(type).findViewById(R.id.recyclerViewLayout)).getAdapter().getItemCount();
    }

    /** The row at position, scrolled into view. */
    private View row(int type, int position) throws Exception {
        RecyclerView list = tab(type).findViewById(R.id.recyclerViewLayout);
        // scrollToPosition only asks for a layout, and the wait lets it happen and the row bind
        // its amount before the view is returned.
        list.scrollToPosition(position);
        TestHost.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null
                && list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvAmount).isShown());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String money(double amount, boolean withSign) {
        // Roubles with the sign, formatted as the rows format them.
        return CurrencyFormatter.formatCurrency(activity, amount, "RUR", withSign);
    }

    private String period(Date from, Date to) {
        // Both dates in the long format, joined by the x_y string, as the header shows them.
        return activity.getString(R.string.x_y, DatesKt.formatLongDate(from), DatesKt.formatLongDate(to));
    }

    private static Date daysAgo(int days) {
        // Subtracts whole 24-hour spans from now and keeps the time of day, so daysAgo(7) is
        // exactly 168 hours back.
        return new Date(System.currentTimeMillis() - days * 24 * HOUR);
    }

    private static Calendar calendar(Date date) {
        // In the default time zone, as the pickers use.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts of the shown text views under view, in order. */
    private static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        // Pre-order collection, so the order follows the layout; hidden views are skipped next.
        collect(view, views, TextView.class);
        List<String> texts = new ArrayList<>();
        for (TextView textView : views) {
            if (textView.isShown()) texts.add(textView.getText().toString());
        }
        return texts;
    }

    private static <T> void collect(View view, List<T> found, Class<T> type) {
        // A matching view is added before its children, so a matching parent comes first.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found, type);
        }
    }
}
