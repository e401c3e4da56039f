/*
 * Shows a money amount in a TextView or hides it. The extension always colors and signs, while
 * setCurrencyTextPlain lets callers drop either. A null amount leaves the old text and color
 * behind the hidden view.
 */
package ru.raltenor.cardscore.util

import android.widget.TextView
import ru.raltenor.cardscore.R
import ru.raltenor.core.bundle.CurrencyFormatter
import ru.raltenor.core.util.setGoneWhen

fun TextView.setCurrencyText(amount: Double?, currency: String) = setCurrencyTextPlain(this, amount, currency, false, true)

/**
 * Writes the amount formatted in currency, with "+" before an income when withSign; unless plain,
 * an income is green and an expense red. Without an amount the view is hidden.
 */
fun setCurrencyTextPlain(view: TextView, amount: Double?, currency: String, plain: Boolean, withSign: Boolean) {
    view.setGoneWhen { amount == null }
    amount ?: return
    view.text = CurrencyFormatter.formatCurrency(view.context, amount, currency, withSign)
    // 0.0 counts as income and turns green; -12.5 turns red.
    if (!plain) view.setTextColor(view.resources.getColor(if (amount >= 0) R.color.green else R.color.red))
}
