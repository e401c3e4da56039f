/*
 * Pins the app's formatting helpers against the Robolectric application context: distances,
 * currency, the today and yesterday labels, amounts and rates, masked card numbers and date
 * conversion. Where an output holds locale spaces, digits() strips them first, so only digits and
 * separators are compared.
 */
package ru.raltenor.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.raltenor.core.bundle.CurrencyFormatter;
import ru.raltenor.core.widget.DateTimeView;
import ru.raltenor.util.LocationUtils;

/**
 * The formatting rules the screens rest on, and the pinned string ids read through the code that
 * uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String digits(String s) {
        // Removes ordinary whitespace, no-break spaces and narrow no-break spaces, so "1 234,50"
        // with a no-break space becomes "1234,50".
        return s.replaceAll("[\\s\u00a0\u202f]", "");
    }

    @Test
    public void pinnedIdsResolveThroughTheirUsers() {
        // Metres below a kilometre, then one decimal of kilometres for 1250, whole kilometres for
        // 123456, "--" for null and an empty string for Integer.MAX_VALUE.
        assertEquals("420\u00a0м", LocationUtils.formatDistance(context, 420L));
        assertEquals("1.3\u00a0км", LocationUtils.formatDistance(context, 1250L));
        assertEquals("123\u00a0км", LocationUtils.formatDistance(context, 123456L));
        assertEquals("--", LocationUtils.formatDistance(context, null));
        assertEquals("", LocationUtils.formatDistance(context, (long) Integer.MAX_VALUE));

        String rur = CurrencyFormatter.formatCurrency(context, 12.5, "RUR", true);
        assertTrue(rur, rur.startsWith("+") && rur.contains("₽"));
        // Stripping removes the separator before the code and one ordinary space is put back, so
        // any kind of space passes.
        assertEquals("5,00 XYZ", digits(CurrencyFormatter.formatCurrency(context, 5, "XYZ")).replace("XYZ", " XYZ"));

        // the device clock reads the real time, as on a phone
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        DateTimeView view = new DateTimeView(context);
        view.setDate(new Date());
        // Labels are relative to now: the current date reads as today and 24 hours back reads as
        // yesterday.
        assertEquals("Сегодня", view.getText().toString());
        view.setDate(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        assertEquals("Вчера", view.getText().toString());
    }

    @Test
    public void amountsAndRates() {
        assertEquals("1234,50", digits(AmountFormat.formatAmount(context, 1234.5, true)));
        // Without the decimals flag a whole amount has no fraction, and null gives an empty
        // string.
        assertEquals("12", AmountFormat.formatAmount(context, 12.0, false));
        assertEquals("", AmountFormat.formatAmount(context, null, true));
        // Rates drop the fraction when whole and otherwise show four decimals.
        assertEquals("1", AmountFormat.formatRate(context, 1d));
        assertEquals("0,5000", AmountFormat.formatRate(context, 0.5));
    }

    @Test
    public void cardNumbersAreGroupedByFour() {
        assertEquals("1234 •••• •••• 5678", CardNumberMasker.maskCardNumber("1234********5678", '•'));
        // Spaces in the input don't matter: the digits are regrouped by four, and with a null mask
        // nothing is replaced.
        assertEquals("1234 5678 9012 3456", CardNumberMasker.maskCardNumber("12 3456 7890 123456", null));
        // Fifteen digits are left ungrouped.
        assertEquals("123456789012345", CardNumberMasker.maskCardNumber("123456789012345", '•'));
        try {
            // A null number throws instead of returning.
            CardNumberMasker.maskCardNumber(null, null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void datesConvertInMoscowTime() {
        assertEquals("09.02.2012", DateFormats.convertDate("2012-02-09T10:15:00+0400", DateFormats.dateFormat));
        // The input's offset is honoured and the output is in Moscow time: 00:00 at +02:00 is
        // 22:00 UTC, which is 01:00 at +03:00.
        assertEquals("09.02.2012 01:00", DateFormats.convertDate("2012-02-09T00:00:00+0200", DateFormats.dateTimeFormat));
        assertEquals("9 февраля 2012", DateFormats.longRussianDateFormat.format(DateFormats.headerDate));
        // Text that doesn't parse comes back unchanged, and null stays null.
        assertEquals("03/25", DateFormats.convertDate("03/25", DateFormats.dateFormat));
        assertEquals("not a date", DateFormats.convertDate("not a date", DateFormats.dateFormat));
        assertNull(DateFormats.convertDate(null, DateFormats.dateFormat));
        // Now counts as recent, while 600000 ms (ten minutes) back does not.
        assertTrue(DateFormats.isRecent(System.currentTimeMillis()));
        assertTrue(!DateFormats.isRecent(System.currentTimeMillis() - 600000));
    }
}
