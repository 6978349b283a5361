/*
 * Confirmation dialog for cancelling a subscription. The caller passes the action to newInstance,
 * the view is inflated with data binding, and setUpUI fills in the text and wires the two buttons.
 * The second description line is filled in asynchronously with the expiry date of BillingManager's
 * latest subscription, formatted as day/month/four-digit year. If there is no subscription, or
 * formatting throws, that line stays as inflated.
 */
package com.tp.inappbilling.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import com.tp.inappbilling.R
import com.tp.inappbilling.billing.BillingManager
import com.tp.inappbilling.databinding.DialogCancelIapBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ConfirmCancelDialog : DialogFragment() {
    private lateinit var binding: DialogCancelIapBinding

    /**
     * This is set only by newInstance and is not stored in the fragment arguments. A dialog that
     * the framework rebuilds has it uninitialized, and the confirm button then does nothing.
     */
    private lateinit var callback: (() -> Unit)

    companion object Factory {
        fun newInstance(callback: (() -> Unit)): ConfirmCancelDialog {
            val dialog = ConfirmCancelDialog()
            dialog.callback = callback
            return dialog
        }
    }

    private fun setUpUI() {
        binding.description1.text = getString(R.string.iap_title_confirm_cancel)
        // MainScope() creates a scope of its own that is not tied to this fragment's lifecycle.
        // The coroutine resumes on the main thread, so binding is updated on the UI thread.
        MainScope().launch {
            val subscriptionStatus = BillingManager.getInstance().getLatestSubscription()

            if (subscriptionStatus != null) {
                try {
                    val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    binding.description2.text = String.format(
                        getString(R.string.iap_message_confirm_cancel),
                        formatter.format(Date(subscriptionStatus.activeUntilMillisec))
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        binding.btnDismiss.setOnClickListener { dismiss() }
        binding.btnConfirm.setOnClickListener {
            // The dialog is dismissed only after the callback has run, and only when a callback
            // was supplied.
            if (this::callback.isInitialized) {
                this.callback.invoke()
                dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_cancel_iap, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpUI()
    }
}
