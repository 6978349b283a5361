/*
 * Times each request from proceed to response and reports the duration, the last URL path segment
 * and the host to the shared ApiMetrics instance, if one exists.
 */
package com.tp.inappbilling.network;

import com.tp.inappbilling.core.ApiMetrics;

import java.io.IOException;

import kotlin.collections.CollectionsKt;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class LatencyInterceptor
implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request().newBuilder().build();
        long startTime = System.currentTimeMillis();
        Response response = chain.proceed(request);
        // Elapsed wall-clock milliseconds; if proceed throws, nothing is logged.
        long time = System.currentTimeMillis() - startTime;
        ApiMetrics apiMetrics = ApiMetrics.companion.getInstance();
        if (apiMetrics != null) {
            // For ".../api/signin" this is "signin"; it is null when the URL has no path segments.
            String path = CollectionsKt.lastOrNull(request.url().pathSegments());
            String host = request.url().host();
            apiMetrics.logTimeLoad(path, time, host);
        }
        return response;
    }
}
