package com.tp.inappbilling.model.signin

import com.google.gson.annotations.SerializedName

/**
 * Property appid is sent under the JSON key appId; email may be null.
 */
data class LoginPayload(
    @SerializedName("appId")
    var appid: String,
    @SerializedName("mobileId")
    var mobileId: String,
    @SerializedName("email")
    var email: String?,
    @SerializedName("packageName")
    var packageName: String
)
