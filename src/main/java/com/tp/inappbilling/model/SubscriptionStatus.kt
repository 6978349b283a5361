/*
 * Defines a Room table row holding one subscription's state, with a factory that builds a row from
 * a remote UserSubscription and replaces its null fields with false, zero or an empty string.
 */
package com.tp.inappbilling.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room stores each instance as a row of the subscriptions table; primaryKey left at 0 lets Room
 * assign a new key on insert.
 */
@Entity(tableName = "subscriptions")
data class SubscriptionStatus(
    @PrimaryKey(autoGenerate = true)
    var primaryKey: Int = 0,
    var subscriptionStatusJson: String? = null,
    var isLocalPurchase: Boolean = false,
    var email: String? = null,
    var sku: String,
    var purchaseToken: String,
    var isEntitlementActive: Boolean = false,
    var willRenew: Boolean = false,
    var activeUntilMillisec: Long = 0L,
    var isFreeTrial: Boolean = false,
    var isGracePeriod: Boolean = false,
    var isAccountHold: Boolean = false,
    var isPaused: Boolean = false,
    var autoResumeTimeMillis: Long = 0L,
    var cancelReason: String = ""
) {
    companion object {
        /**
         * Email, status JSON, grace-period, account-hold and paused fields keep their constructor
         * defaults here.
         */
        fun fromRemoteObject(userSubscription: UserSubscription): SubscriptionStatus {
            return SubscriptionStatus(
                sku = userSubscription.skuId,
                purchaseToken = userSubscription.purchaseToken
            ).also {
                it.isLocalPurchase = false
                it.isEntitlementActive = userSubscription.isVIP
                it.willRenew = userSubscription.autoRenewing ?: false
                // A null expiry becomes 0L, so activeUntilMillisec then matches the constructor
                // default.
                it.activeUntilMillisec = userSubscription.expiryTimeMillis ?: 0L
                // Payment state 2 marks a free trial
                it.isFreeTrial = userSubscription.paymentState == 2
                it.autoResumeTimeMillis = userSubscription.autoResumeTimeMillis ?: 0L
                it.cancelReason = userSubscription.cancelReason ?: ""
            }
        }
    }
}
