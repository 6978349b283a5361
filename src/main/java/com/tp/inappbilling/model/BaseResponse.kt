package com.tp.inappbilling.model

import com.google.gson.JsonElement

/**
 * The server's reply envelope: status 200 means OK, any other status is an error code with its message and
 * dataError (e.g. {"email": ...}).
 */
data class BaseResponse<T>(
    val status: Int,
    val message: String?,
    val data: T,
    val dataError: JsonElement?
)
