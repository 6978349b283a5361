package com.tp.inappbilling.utils

/**
 * Implemented by the Application to give the subscription server's base url (ending in '/').
 */
interface GetAppInfoCallback {
    val baseUrl: String
}
