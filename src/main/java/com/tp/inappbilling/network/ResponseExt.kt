/*
 * Runs a Retrofit call on a dispatcher, IO by default, and folds both the HTTP outcome and the
 * status field of the BaseResponse envelope into an ApiResult, so callers never see an exception.
 */
package com.tp.inappbilling.network

import com.tp.inappbilling.model.ApiResult
import com.tp.inappbilling.model.ApiResult.Companion.error
import com.tp.inappbilling.model.ApiResult.Companion.success
import com.tp.inappbilling.model.BaseResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException
import timber.log.Timber
import retrofit2.Response

import java.io.IOException
import java.net.HttpURLConnection

suspend fun <T : Any, R : Any> safeApiCall(
    context: CoroutineDispatcher = Dispatchers.IO,
    block: suspend () -> Response<BaseResponse<T>>,
    mapper: (T) -> R
): ApiResult<R> = withContext(context) {
    try {
        val httpResponse = block()
        when (httpResponse.isSuccessful) {
            true -> {
                httpResponse.body()?.run {
                    // The envelope status is checked separately from the HTTP code. For example,
                    // an HTTP 200 whose body carries status 401 becomes error(401, message,
                    // dataError).
                    when (status) {
                        // The mapper runs inside the try, so an exception it throws also ends as
                        // error().
                        HttpURLConnection.HTTP_OK ->
                            success(mapper(data))

                        else ->
                            error(status, message, dataError)
                    }
                } ?: error()
            }
            // A non-2xx reply such as 404 becomes error(404), while a 2xx reply with no body
            // becomes the argument-less error().
            false -> error(httpResponse.code())
        }
    } catch (throwable: Throwable) {
        Timber.e(throwable)
        // After the throwable is logged, every branch yields the same argument-less error().
        when (throwable) {
            is HttpException -> error()
            is IOException -> error()
            else -> error()
        }
    }
}
