/*
 * Base dialog with a transparent window that subclasses adjust through two hooks. One decides
 * whether a touch outside cancels the dialog, and it is read once in onCreate. The other decides
 * whether Back also finishes the host.
 */
package com.tp.inappbilling.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import com.tp.inappbilling.R

open class TransparentDialog(private val context: Context) : AppCompatDialog(context) {

    open fun shouldCancelOnTouchOutside(): Boolean {
        return true
    }

    open fun shouldFinishOnBack(): Boolean {
        return true
    }

    override fun onBackPressed() {
        when {
            shouldFinishOnBack() -> {
                dismiss()
                (context as Activity).finish()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_transparent)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(shouldCancelOnTouchOutside())
        setOnDismissListener(NoOpDismissListener.instance)
    }
}
