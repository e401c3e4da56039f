/*
 * Wraps each request whose endpoint has a ProgressReport annotation with start and end
 * notifications. Requests without the annotation pass straight through.
 */
package ru.raltenor.cardscore.service.api.progress

import okhttp3.Interceptor
import okhttp3.Response
import ru.raltenor.cardscore.service.api.findAnnotationForUri

class ProgressInterceptor (private val retrofitClass: Class<*>, private val callback: ProgressCallback?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val uri = chain.request().url().uri().toString()
        // Null when no annotated method matches the URL; the request then reaches the plain
        // proceed at the end.
        val report = retrofitClass.findAnnotationForUri(uri, ProgressReport::class.java)
        return report?.let {
            var listener: RequestProgressListener? = null
            if(it.handler != ProgressReport.NoProgressListener::class) {
                // newInstance needs an accessible no-argument constructor on the handler class.
                listener = it.handler.java.newInstance()
            }
            // A positive progressId goes to the shared callback; otherwise the
            // listener, if any, reports.
            if(it.progressId > 0) {
                callback?.onStageStart(it.progressId)
            } else {
                listener?.onRequestStart(chain.request())
            }
            try {
                chain.proceed(chain.request())
            } finally {
                if(it.progressId > 0) {
                    callback?.onStageEnd(it.progressId)
                } else {
                    listener?.onRequestEnd(chain.request())
                }

            }
        } ?: chain.proceed(chain.request())
    }
}
