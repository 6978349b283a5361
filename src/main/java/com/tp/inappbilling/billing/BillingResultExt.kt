/*
 * True only when the billing result's response code is OK.
 */
package com.tp.inappbilling.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

internal val BillingResult.isSuccess get() = responseCode == BillingClient.BillingResponseCode.OK
