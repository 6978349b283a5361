/*
 * Dismiss listener that ignores every dismissal, shared through one instance.
 */
package com.tp.inappbilling.ui

import android.content.DialogInterface

internal class NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {}

    companion object {
        val instance = NoOpDismissListener()
    }
}
