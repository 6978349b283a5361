// Stand-in for billing-ktx 4.x: the result classes and the suspend extensions over BillingClient's async queries.
@file:JvmName("BillingClientKotlinKt")
package com.android.billingclient.api

import kotlinx.coroutines.CompletableDeferred

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.queryPurchasesAsync(skuType: String): PurchasesResult {
    val deferred = CompletableDeferred<PurchasesResult>()
    queryPurchasesAsync(skuType) { result, purchases -> deferred.complete(PurchasesResult(result, purchases)) }
    return deferred.await()
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val deferred = CompletableDeferred<SkuDetailsResult>()
    querySkuDetailsAsync(params) { result, list -> deferred.complete(SkuDetailsResult(result, list)) }
    return deferred.await()
}
