/*
 * Turns an amount and an optional currency code into display text. A null code falls back to
 * AmountFormat. RUR, USD and EUR, matched without regard to case, get a locale currency formatter
 * that keeps the device language but fixes the country. Any other code gets the AmountFormat text,
 * followed by a space and the code unless the code is empty.
 */
package ru.raltenor.core.bundle;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import ru.raltenor.core.R;
import ru.raltenor.format.AmountFormat;

public class CurrencyFormatter
{
    public static String formatCurrency(Context context, double value, String code)
    {
        return formatCurrency(context, value, code, false);
    }

    public static String formatCurrency(Context context, double value, String code, boolean withPlus)
    {
        String result;
        if (code == null)
        {
            result = AmountFormat.formatAmount(context, value, true);
        }
        else
        {
            NumberFormat nf = null;
            if ("RUR".equalsIgnoreCase(code))
            {
                nf = NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), "RU"));
                DecimalFormat df = (DecimalFormat) nf;
                // getDecimalFormatSymbols returns a copy, so the edited symbols must be set back
                // on the format before the curr_rur resource takes effect as the symbol.
                DecimalFormatSymbols symbol = df.getDecimalFormatSymbols();
                symbol.setCurrencySymbol(context.getString(R.string.curr_rur));
                df.setDecimalFormatSymbols(symbol);
            }
            else if ("USD".equalsIgnoreCase(code))
            {
                nf = NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), Locale.US.getCountry()));
            }
            else if ("EUR".equalsIgnoreCase(code))
            {
                nf = NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), "LU"));
            }

            if (nf == null)
            {
                result = TextUtils.isEmpty(code) ? AmountFormat.formatAmount(context, value, true) : AmountFormat.formatAmount(context, value, true) + " " + code;
            }
            else
            {
                // withPlus prefixes only values above zero: 5 with USD becomes "+" followed by the
                // formatted 5, while 0 and -5 are formatted unchanged. The null-code and
                // unknown-code paths ignore the flag.
                result = withPlus ? ((value > 0 ? "+" : "") + nf.format(value)) : nf.format(value);
            }
        }
        return result;
    }

}
