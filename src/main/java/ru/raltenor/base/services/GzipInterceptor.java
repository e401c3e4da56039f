/*
 * OkHttp interceptor that passes requests without a Content-Encoding header through unchanged. For
 * the rest, it swaps the body for a wrapper that gzips the original body while it is written. The
 * wrapper keeps the original media type but reports length -1, so OkHttp does not send the
 * uncompressed size as Content-Length.
 */
package ru.raltenor.base.services;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Сжимает gzip тело запросов, у которых задан заголовок Content-Encoding.
 */
final class GzipInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Any non-empty Content-Encoding value triggers compression, not only gzip.
        if (TextUtils.isEmpty(originalRequest.header("Content-Encoding"))) {
            return chain.proceed(originalRequest);
        }
        Request compressedRequest = originalRequest.newBuilder()
                .method(originalRequest.method(), new GzipRequestBody(originalRequest))
                .build();
        return chain.proceed(compressedRequest);
    }

    private static class GzipRequestBody extends RequestBody {
        private final RequestBody delegate;

        public GzipRequestBody(Request request) {
            this.delegate = request.body();
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
            delegate.writeTo(gzipSink);
            // Closing writes the gzip trailer and closes the sink OkHttp passed in; without it the
            // compressed body would be incomplete.
            gzipSink.close();
        }
    }
}
