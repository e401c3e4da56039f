package ru.raltenor.cardscore.service.api.progress

import okhttp3.Request

/**
 * Used only when the annotation progressId is not positive; a new instance is made per request.
 */
interface RequestProgressListener {
    fun onRequestStart(request: Request)
    fun onRequestEnd(request: Request)
}
