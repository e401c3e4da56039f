package ru.raltenor.cardscore.util

import android.widget.TextView
import ru.raltenor.core.bundle.CurrencyFormatter
import ru.raltenor.core.util.setGoneWhen

fun TextView.setCurrencyText(amount: Double?, currency: String) = setCurrencyTextPlain(this, amount, currency, false, true)

/**
 * Writes the amount formatted in currency, with "+" before a positive amount when withPlus;
 * without an amount the text is emptied, and the view is hidden when goneWhenEmpty.
 */
fun setCurrencyTextPlain(view: TextView, amount: Double?, currency: String, withPlus: Boolean, goneWhenEmpty: Boolean) {
    if (goneWhenEmpty) view.setGoneWhen { amount == null }
    view.text = amount?.let { CurrencyFormatter.formatCurrency(view.context, it, currency, withPlus) }
}
