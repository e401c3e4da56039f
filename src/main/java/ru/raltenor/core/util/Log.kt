/*
 * Logs any value in debug mode, otherwise reports it through the configured exception logger.
 */
package ru.raltenor.core.util

import android.util.Log
import ru.raltenor.core.CoreConfig

fun Any?.log(tag: String = "ru.raltenor.core") {
    val content = if (this is Throwable) {
        Log.getStackTraceString(this)
    } else {
        this?.toString() ?: "null"
    }
    if (CoreConfig.debugMode) {
        Log.e(tag, content)
    } else {
        // Values that are not throwables are wrapped in a RuntimeException carrying their text.
        CoreConfig.exceptionLogger.logException(this as? Throwable ?: RuntimeException(content))
    }
}
