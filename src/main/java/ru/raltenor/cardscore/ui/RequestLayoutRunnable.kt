/*
 * A Runnable that asks its view for a new layout when run.
 */
package ru.raltenor.cardscore.ui

import android.view.View

internal class RequestLayoutRunnable(val view: View) : Runnable {
    override fun run() {
        view.requestLayout()
    }
}
