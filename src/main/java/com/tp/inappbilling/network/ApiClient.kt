/*
 * Builds one Retrofit service over OkHttp and exposes suspend calls for the subscription
 * endpoints, each wrapped by safeApiCall so that results come back as
 * ApiResult<SubscriptionStatus> instead of throwing. The service is created with the base url the
 * Application reports, or with a fixed default when the Application does not implement
 * GetAppInfoCallback. A host interceptor reads that base url again on every request, so a changed
 * scheme, host or port takes effect without rebuilding the client. getInstance creates the
 * singleton lazily, while createInstance replaces it each time it is called.
 */
package com.tp.inappbilling.network

import android.app.Application

import com.tp.inappbilling.model.ApiResult
import com.tp.inappbilling.model.RegisterSubsRequest
import com.tp.inappbilling.model.SubscriptionStatus
import com.tp.inappbilling.model.signin.LoginPayload
import com.tp.inappbilling.utils.GetAppInfoCallback

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.net.URISyntaxException

class ApiClient constructor(val apiService: ApiService) {

    companion object {

        // Points every request at the host and port of the base url the app currently reports
        private class HostInterceptor(private val app: Application) : Interceptor {

            override fun intercept(chain: Interceptor.Chain): Response {
                // Load base url
                val baseUrl = HttpUrl.parse(
                    (app as? GetAppInfoCallback)?.baseUrl
                        ?: "https://billing.example/iap-subcription/rest/"
                )

                val request = chain.request().run {
                    // An unparsable base url leaves the request untouched.
                    if (baseUrl != null) {
                        val newUrl = try {
                            url()
                                .newBuilder()
                                .scheme(baseUrl.scheme())
                                .host(baseUrl.url().toURI().host)
                                .port(baseUrl.port())
                                .build()
                        } catch (e: URISyntaxException) {
                            e.printStackTrace()
                            null
                        }
                        // If the URI conversion threw, the original request is sent unchanged.
                        newUrl?.let { newBuilder().url(it).build() } ?: this
                    } else this
                }
                return chain.proceed(request)
            }
        }


        private var instance: ApiClient? = null

        @Synchronized
        fun getInstance(app: Application): ApiClient {
            if (instance == null)
                // Only the first Application passed here builds the client, and later arguments
                // are not used while an instance exists.
                createInstance(app)
            return instance!!
        }

        @Synchronized
        fun createInstance(app: Application): ApiClient {
            val baseUrl =
                if (app is GetAppInfoCallback) app.baseUrl else "https://billing.example/iap-subcription/rest/"

            // Application interceptors run in the order they are added, so the host rewrite
            // happens before the gzip and latency interceptors see the request.
            val apiService = Retrofit.Builder()
                .client(
                    OkHttpClient.Builder()
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .addInterceptor(HostInterceptor(app))
                        .addInterceptor(GzipInterceptor(app.packageName))
                        .addInterceptor(LatencyInterceptor())
                        .build()
                )
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
            // Replaces any earlier instance, while ApiClient objects already handed out keep their
            // old service.
            instance = ApiClient(apiService)
            return instance!!
        }
    }

    /**
     * The token and the request's appId are sent together with the full request body, and
     * safeApiCall turns any failure into an error result.
     */
    suspend fun registerSubscription(
        token: String,
        request: RegisterSubsRequest
    ): ApiResult<SubscriptionStatus> = safeApiCall(
        block = { apiService.purchase(token, request.appId, request) },
        mapper = SubscriptionStatus.Companion::fromRemoteObject
    )

    /**
     * Mirrors registerSubscription, with the same arguments, but calls the cancel endpoint.
     */
    suspend fun cancelSubscription(
        token: String,
        request: RegisterSubsRequest
    ): ApiResult<SubscriptionStatus> = safeApiCall(
        block = { apiService.cancelSubscription(token, request.appId, request) },
        mapper = SubscriptionStatus.Companion::fromRemoteObject
    )

    /**
     * The device id is the token; the body carries the app id, device id, Google email and package.
     */
    suspend fun fetchUserPurchases(
        deviceId: String, appId: String, signature: String, packageName: String, email: String?
    ): ApiResult<SubscriptionStatus> = safeApiCall(
        block = {
            apiService.getSubscription(
                deviceId, appId, LoginPayload(appId, deviceId, email, packageName)
            )
        },
        mapper = SubscriptionStatus.Companion::fromRemoteObject
    )


    /**
     * Sends the same LoginPayload as fetchUserPurchases, but to the signIn endpoint.
     */
    suspend fun signIn(
        deviceId: String,
        appId: String,
        signature: String,
        email: String?,
        packageName: String
    ): ApiResult<SubscriptionStatus> = safeApiCall(
        block = {
            apiService.signIn(
                deviceId,
                appId,
                LoginPayload(appId, deviceId, email, packageName)
            )
        },
        mapper = SubscriptionStatus.Companion::fromRemoteObject
    )

}
