/*
 * Watches every response for a session-expiry header, parses the header as an ISO date and hands
 * that date to the hook.
 */
package ru.raltenor.cardscore.service.api

import java.text.ParseException
import java.util.Date
import okhttp3.Interceptor
import okhttp3.Response
import ru.raltenor.core.util.log
import ru.raltenor.format.DateFormats

class SessionExpiryInterceptor(private val hook: (Date) -> Unit) : Interceptor {
    companion object {
        const val HEADER_SESSION_EXPIRES = "Session-Expires-At"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // If the header is absent, the hook is not called. A malformed date is only logged. The
        // response always comes back unchanged.
        response.headers()[HEADER_SESSION_EXPIRES]?.let {
            try {
                hook(DateFormats.isoFormat.parse(it))
            } catch (e: ParseException) {
                e.log()
            }
        }
        return response
    }
}
