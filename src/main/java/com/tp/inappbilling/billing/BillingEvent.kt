package com.tp.inappbilling.billing

/**
 * One-shot auth and billing events that BillingManager posts on subscriptionEvents.
 */
sealed class BillingEvent {
    class Unauthorized : BillingEvent()
    class EmailRequired(val email: String) : BillingEvent()
    class Error(val t: Throwable) : BillingEvent()
    class NotSubscribed : BillingEvent()
    class RequireRelogin : BillingEvent()
    class Failed : BillingEvent()
}
