/*
 * Sets the activity window's status bar color from an ARGB int, not from a color resource id.
 */
package ru.raltenor.core.util

import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.app.FragmentActivity

fun FragmentActivity.setStatusBarColor(@ColorInt color: Int) {
    // Status bar color can only be set from Lollipop on; older versions keep their color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.statusBarColor = color
    }
}
