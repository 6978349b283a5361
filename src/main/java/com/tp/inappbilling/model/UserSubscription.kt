/*
 * Holds one subscription record that Gson maps to and from JSON. Each property carries @Expose and
 * a @SerializedName key equal to its own name, so it is kept even when Gson skips unexposed
 * fields. The @field: target puts these annotations on the backing field, which is where Gson
 * reads them.
 */
package com.tp.inappbilling.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. JSON keys that
 * are absent keep these defaults when Gson builds the object through it. Equality compares all
 * sixteen properties.
 */
data class UserSubscription(
    @field:Expose
    @field:SerializedName("userId")
    var userId: Long? = 0,
    @field:Expose
    @field:SerializedName("orderId")
    var orderId: String? = "",
    @field:Expose
    @field:SerializedName("skuId")
    var skuId: String = "",
    @field:Expose
    @field:SerializedName("packageName")
    var packageName: String? = "",
    @field:Expose
    @field:SerializedName("priceCurrencyCode")
    var priceCurrencyCode: String? = "",
    @field:Expose
    @field:SerializedName("linkedPurchaseToken")
    var linkedPurchaseToken: String? = "",
    @field:Expose
    @field:SerializedName("purchaseToken")
    var purchaseToken: String = "",
    @field:Expose
    @field:SerializedName("acknowledgementState")
    var acknowledgementState: Int? = 0,
    @field:Expose
    @field:SerializedName("startTimeMillis")
    var startTimeMillis: Long? = 0,
    @field:Expose
    @field:SerializedName("expiryTimeMillis")
    var expiryTimeMillis: Long? = 0,
    @field:Expose
    @field:SerializedName("autoResumeTimeMillis")
    var autoResumeTimeMillis: Long? = 0,
    @field:Expose
    @field:SerializedName("autoRenewing")
    var autoRenewing: Boolean? = false,
    @field:Expose
    @field:SerializedName("paymentState")
    var paymentState: Int? = 0,
    @field:Expose
    @field:SerializedName("cancelReason")
    var cancelReason: String? = "",
    @field:Expose
    @field:SerializedName("currentTimeMillis")
    var currentTimeMillis: Long? = 0,
    @field:Expose
    @field:SerializedName("isVIP")
    var isVIP: Boolean = false,
)
