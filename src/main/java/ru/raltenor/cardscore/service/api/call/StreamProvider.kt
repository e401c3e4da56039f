/*
 * Supplies the mock response body stream for a given request.
 */
package ru.raltenor.cardscore.service.api.call

import java.io.InputStream
import okhttp3.Request

interface StreamProvider {
    fun open(request: Request): InputStream
}
