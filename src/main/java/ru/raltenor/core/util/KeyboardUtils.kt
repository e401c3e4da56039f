/*
 * Hides the keyboard by the window token of the fragment's view with flags 0, so it closes whether
 * it was shown implicitly or explicitly.
 */
package ru.raltenor.core.util

import android.content.Context
import android.support.v4.app.Fragment
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    /**
     * Hides the soft keyboard shown for the fragment's view; does nothing before the view exists.
     */
    fun hideKeyboard(fragment: Fragment) {
        val view = fragment.view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
