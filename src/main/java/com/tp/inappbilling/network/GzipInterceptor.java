/*
 * Adds compression and client headers to each outgoing request. When the server answers with gzip,
 * it swaps the response body for the decompressed text. intercept builds the request and proceeds
 * down the chain, then checks Content-Encoding to decide whether to return the response unchanged
 * or decompress it.
 */
package com.tp.inappbilling.network;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public final class GzipInterceptor
implements Interceptor {

    private final String packageName;

    public GzipInterceptor(String packageName) {
        this.packageName = packageName;
    }

    private final boolean isGzipEncoded(Response response) {
        // Only the exact value "gzip" matches. A missing header or any other encoding leaves the
        // response untouched.
        return "gzip".equals(response.header("Content-Encoding"));
    }

    // Replaces the gzip body with its decompressed text and drops the encoding headers.
    private final Response decompressResponse(Response response) throws IOException {
        if (response.body() == null) {
            return response;
        }
        ResponseBody body = response.body();
        BufferedSource source = body.source();
        BufferedSource gzipSource = Okio.buffer(new GzipSource(source));
        // The whole inflated body is read into memory as UTF-8 text before the new body is built
        // from it.
        String inflatedText = gzipSource.readUtf8();
        MediaType mediaType = body.contentType();
        ResponseBody decompressedBody = ResponseBody.create(mediaType, inflatedText);
        // Both headers described the compressed body, and the plain body has a different length.
        Headers headers = response.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build();
        response = response.newBuilder().headers(headers).body(decompressedBody).message(response.message()).build();
        return response;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Dots in the package name become underscores in the User-Agent, so "com.tp.app" gives
        // "ExampleClient/3.0 com_tp_app".
        Request.Builder requestBuilder = chain.request().newBuilder().addHeader("Accept-Encoding", "gzip, deflate, sdch").addHeader("User-Agent", "ExampleClient/3.0 " + this.packageName.replace(".", "_"));
        Response response = chain.proceed(requestBuilder.build());
        return this.isGzipEncoded(response) ? this.decompressResponse(response) : response;
    }
}
