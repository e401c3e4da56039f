/*
 * Visibility helpers that show a view or set it GONE by a condition; the text helpers write text
 * only for non-null values. They are inline, so the condition lambdas run in the caller's body
 * during the call. setShiftingMode switches a bottom navigation bar between labels on every item
 * and a label on the selected item only.
 */
package ru.raltenor.core.util

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.TextView
import java.util.Date
import ru.raltenor.core.widget.DateTimeView

/**
 * Only VISIBLE or GONE, never INVISIBLE, so a hidden view gives up its layout space.
 */
inline fun View.setGoneWhen(c: () -> Boolean) {
    visibility = if (c()) View.GONE else View.VISIBLE
}

/**
 * Hides the view when c returns true; by default null and an empty string hide it. Text is written
 * only for non-null values, so null leaves the old text in place.
 */
inline fun TextView.setTextGoneWhen(
        value: Any?,
        c: () -> Boolean = { value == null || value == "" }
) {
    setGoneWhen(c)
    if (value != null) this@setTextGoneWhen.text = value.toString()
}

/**
 * Hides the parent instead; the cast throws if the view has no parent.
 */
inline fun TextView.setParentTextGoneWhen(
        value: Any?,
        c: () -> Boolean = { value == null || value == "" }
) {
    (this.parent as View).setGoneWhen(c)
    if (value != null) this@setParentTextGoneWhen.text = value.toString()
}

/**
 * p is called only for non-null values.
 */
inline fun <T : Any> TextView.setMappedText(
        value: T?,
        p: (T) -> Any
) {
    // The condition is fixed: null or an empty string hides the view. p's result is written as is,
    // so a p that returns an empty string leaves the view visible and blank.
    setGoneWhen { value == null || value == "" }
    if (value != null) this@setMappedText.text = p(value).toString()
}

/**
 * c governs the parent alone; p still runs for any non-null value, even when c has hidden the
 * parent.
 */
inline fun <T : Any> TextView.setParentMappedText(
        value: T?,
        p: (T) -> Any,
        c: () -> Boolean = { value == null || value == "" }
) {
    (this.parent as View).setGoneWhen(c)
    if (value != null) this@setParentMappedText.text = p(value).toString()
}

/**
 * Null hides the view and leaves its last date in place.
 */
fun DateTimeView.setDateOrHide(value: Date?) {
    setGoneWhen { value == null }
    if (value != null) this@setDateOrHide.setDate(value)
}

@SuppressLint("RestrictedApi")
fun BottomNavigationView.setShiftingMode(shiftingMode: Boolean) {
    // Assumes the first child is the menu view; the cast throws otherwise.
    val menuView = getChildAt(0) as BottomNavigationMenuView

    try {
        // Support 28 has no mShiftingMode field: the label visibility mode says the same.
        menuView.labelVisibilityMode = if (shiftingMode) LabelVisibilityMode.LABEL_VISIBILITY_SELECTED
                else LabelVisibilityMode.LABEL_VISIBILITY_LABELED

        for (i in 0 until menuView.childCount) {
            // Every child of the menu view must be a BottomNavigationItemView; any other type
            // throws ClassCastException out of this method.
            val item = menuView.getChildAt(i) as BottomNavigationItemView

            item.setShifting(shiftingMode)

            // set once again checked value, so view will be updated

            item.setChecked(item.itemData.isChecked)
        }
    } catch (e: NoSuchFieldException) {
        e.log()
    } catch (e: IllegalAccessException) {
        e.log()
    }

}
