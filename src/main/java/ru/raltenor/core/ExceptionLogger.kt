/*
 * Reports throwables with optional tags; the companion object is a default implementation that
 * does nothing.
 */
package ru.raltenor.core

interface ExceptionLogger {

    fun logException(e: Throwable, tags: Collection<String>? = null)

    companion object : ExceptionLogger {

        override fun logException(e: Throwable, tags: Collection<String>?) {
            // Do nothing
        }
    }
}
