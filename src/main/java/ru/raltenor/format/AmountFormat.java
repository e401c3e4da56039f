/*
 * Formats nullable Double amounts and rates as locale-aware strings, and a null value gives an
 * empty string. Both public methods call initFormats before formatting. initFormats may reset the
 * JVM default locale and then builds shared DecimalFormat instances from it, so the separators
 * come from whatever locale was default at that moment.
 */
package ru.raltenor.format;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.Locale;

public class AmountFormat {

    private static DecimalFormat wholeFormat;
    private static DecimalFormat moneyFormat;
    private static DecimalFormat threeDigitFormat;
    private static DecimalFormat fourDigitFormat;

    private static char decimalSeparator;
    private static String groupingSeparator;

    public static double epsilon = 0.0001d;

    private static void initFormats(Context context) {
        // The formats are built once. Later calls, even with another Context, reuse them and leave
        // the default locale alone. A null context skips the locale change.
        if (wholeFormat == null || moneyFormat == null || fourDigitFormat == null) {

            if (context != null) {
                try {
                    Locale.setDefault(new Locale("ru", "RU"));
                } catch (Exception e) {
                    Locale.setDefault(context.getResources().getConfiguration().locale);
                }
            }

            moneyFormat = new DecimalFormat();
            moneyFormat.setMinimumFractionDigits(2);
            moneyFormat.setMaximumFractionDigits(2);

            threeDigitFormat = new DecimalFormat();
            threeDigitFormat.setMinimumFractionDigits(3);

            fourDigitFormat = new DecimalFormat();
            fourDigitFormat.setMinimumFractionDigits(4);

            // Only a minimum of zero fraction digits is set, so trailing zeros go but fractions
            // stay, up to the pattern's default maximum. For example, 3.0 prints as 3 while 2.5
            // keeps its fraction.
            wholeFormat = new DecimalFormat();
            wholeFormat.setMinimumFractionDigits(0);

            decimalSeparator = moneyFormat.getDecimalFormatSymbols().getDecimalSeparator();
            groupingSeparator = "" + moneyFormat.getDecimalFormatSymbols().getGroupingSeparator();
        }
    }

    public static String formatAmount(Context context, Double amount, boolean decimalPlaces) {
        String formatted = "";
        if (amount != null) {
            initFormats(context);
            formatted = decimalPlaces ? moneyFormat.format(amount) : wholeFormat.format(amount);
        }

        return formatted;
    }

    public static String formatRate(Context context, Double rate) {
        String formatted = "";
        if (rate != null) {
            // An exact 1 returns "1" without building any formats. Any other rate gets exactly
            // four fraction digits: 0.5 becomes 0.5000, with the locale's decimal separator.
            if (rate == 1d) {
                formatted = "1";
            }
            else {
                initFormats(context);
                formatted = fourDigitFormat.format(rate);
            }
        }

        return formatted;
    }
}
