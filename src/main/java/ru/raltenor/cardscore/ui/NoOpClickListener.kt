/*
 * A click listener whose onClick does nothing, kept as one shared instance.
 */
package ru.raltenor.cardscore.ui

import android.view.View

internal object NoOpClickListener: View.OnClickListener{
    override fun onClick(v: View?) {
    }
}
