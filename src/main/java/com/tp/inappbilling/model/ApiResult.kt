package com.tp.inappbilling.model

enum class Status { SUCCESS, ERROR }

/**
 * Outcome of one server call: the mapped data on SUCCESS; on ERROR the server's status code (or the HTTP code, or
 * none), its message and its dataError.
 */
data class ApiResult<out T>(
    val status: Status,
    val data: T? = null,
    val code: Int? = null,
    val message: String? = null,
    val dataError: Any? = null
) {
    companion object {
        fun <T> success(data: T): ApiResult<T> = ApiResult(Status.SUCCESS, data)

        fun <T> error(code: Int? = null, message: String? = null, dataError: Any? = null): ApiResult<T> =
            ApiResult(Status.ERROR, null, code, message, dataError)
    }
}
