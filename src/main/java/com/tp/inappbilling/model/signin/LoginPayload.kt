package com.tp.inappbilling.model.signin

import com.google.gson.annotations.SerializedName

/**
 * The email may be null.
 */
data class LoginPayload(
    @SerializedName("appId")
    var appId: String,
    @SerializedName("mobileId")
    var mobileId: String,
    @SerializedName("email")
    var email: String?,
    @SerializedName("packageName")
    var packageName: String
)
