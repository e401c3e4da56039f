/*
 * Answers a request with local JSON when mock mode is on or when the endpoint's ApiCall annotation
 * is enabled; otherwise the request goes to the network. The JSON comes from one of three places:
 * a raw resource id, a StreamProvider handler built by reflection, or a raw resource named by the
 * tag. When mock mode is on but no annotation matches, the body is an empty JSON object.
 */
package ru.raltenor.cardscore.service.api.call

import android.content.Context
import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.ResponseBody
import ru.raltenor.cardscore.service.api.findAnnotationForUri

class MockInterceptor(private val context: Context,
                      private val retrofitClass: Class<*>,
                      private val isMockMode: () -> Boolean
) : Interceptor {


    override fun intercept(chain: Interceptor.Chain): okhttp3.Response  {
        val retrofitUri = chain.request().url().uri().toString()
        // Finds the ApiCall annotation on the Retrofit interface method that matches this URL; the
        // result is null when nothing matches.
        val apiCall = retrofitClass.findAnnotationForUri(retrofitUri, ApiCall::class.java)
        if (isMockMode() || apiCall?.enabled == true) {
            // Each mocked answer waits one second, which blocks the calling thread.
            Thread.sleep(1000)
            val json: String = if(apiCall != null) {
                val request = chain.request()
                val stream = when {
                    // The source is chosen in order: a nonzero rawResId is read as a raw resource
                    // id, an empty tag falls to the handler class, otherwise the tag names a raw
                    // resource.
                    apiCall.rawResId != 0 -> {
                        context.resources.openRawResource(apiCall.rawResId)
                    }
                    apiCall.tag == "" -> {
                        // neither a resource nor a handler is configured
                        if (apiCall.handler == ApiCall.NoApiHandler::class) {
                            TODO()
                        }
                        // Uses the first constructor, in reflection's listing order, that has no
                        // arguments or a single Context argument. Once one is found, the
                        // constructors after it are ignored.
                        val handler = apiCall.handler.java.constructors.fold(null as StreamProvider?) { current, ctor ->
                            if(current != null) current
                            else when {
                                ctor.parameterTypes.isEmpty() -> ctor.newInstance() as StreamProvider
                                ctor.parameterTypes.size == 1 && ctor.parameterTypes[0] == Context::class.java -> ctor.newInstance(context) as StreamProvider
                                else -> null
                            }
                        }

                        handler?.open(request) ?: throw NoSuchMethodException("Must provide empty or Context-argument constructor.")
                    }
                    else -> {
                        // getIdentifier returns 0 for an unknown name, and openRawResource then
                        // throws.
                        val id = context.resources.getIdentifier(apiCall.tag, "raw", context.packageName)
                        context.resources.openRawResource(id)
                    }
                }

                // Reads the whole stream as text; use closes the stream afterwards.
                stream.bufferedReader().use { it.readText() }
            } else {
                "{}"
            }

            // Builds a synthetic 200 response bound to the original request, so callers see an
            // ordinary success.
            return okhttp3.Response.Builder()
                .code(HttpURLConnection.HTTP_OK)
                .message("OK")
                .request(chain.request())
                .protocol(Protocol.HTTP_2)
                .body(ResponseBody.create(MediaType.parse("application/json"), json))
                .addHeader("Content-Type", "application/json")
                .build()

        } else {
            return chain.proceed(chain.request())
        }

    }
}
