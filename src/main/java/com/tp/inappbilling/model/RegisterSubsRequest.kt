package com.tp.inappbilling.model

/**
 * Body of the purchase and cancelsubcription calls.
 */
data class RegisterSubsRequest(
    val deviceId: String,
    val appId: String,
    val signature: String,
    val purchaseToken: String,
    val packageName: String,
    val productId: String,
    val email: String?
)
