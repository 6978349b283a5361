/*
 * Screen that shows the expiry date of the latest subscription and lets the user cancel it.
 * onCreate binds the layout, and loadSubscriptionInfo then reads the status on the IO dispatcher
 * and updates the views. The cancel button opens ConfirmCancelDialog, whose confirm action shows
 * the loading dialog and calls BillingManager.cancelSubscription. The lifecycle callbacks keep
 * loadingController.resumed true only from onResume until onStop or onDestroy.
 */
package com.tp.inappbilling.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.tp.inappbilling.R
import com.tp.inappbilling.billing.BillingManager
import com.tp.inappbilling.databinding.ActivityIapInfoBinding
import com.tp.inappbilling.model.SubscriptionStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewIAPInfoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIapInfoBinding

    private lateinit var loadingController: LoadingController

    companion object Launcher {

        /**
         * The intent carries no extras, because the screen reads everything it shows from
         * BillingManager.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ViewIAPInfoActivity::class.java)
        }

    }

    /**
     * The status is read inside withContext(Dispatchers.IO) and the views are updated after it returns. A
     * null status leaves the screen as inflated.
     */
    private fun loadSubscriptionInfo() {
        MainScope().launch {
            val subscriptionStatus: SubscriptionStatus? = withContext(Dispatchers.IO) {
                BillingManager.getInstance().getLatestSubscription()
            }

            if (subscriptionStatus != null) {
                try {
                    // An expiry of 0 ends the coroutine here, so neither tvExpired nor the cancel
                    // button's visibility is changed. For example, a status with
                    // activeUntilMillisec 0 and an empty cancelReason leaves the button as
                    // inflated.
                    if (subscriptionStatus.activeUntilMillisec == 0L) return@launch
                    val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    binding.tvExpired.text = String.format(
                        getString(R.string.expires),
                        formatter.format(Date(subscriptionStatus.activeUntilMillisec))
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The cancel button is only offered while no cancel reason is recorded
                binding.btnCancelSubs.apply {
                    visibility = if (subscriptionStatus.cancelReason.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
    }

    private fun showConfirmCancelDialog() {
        // The confirm action passed to the dialog runs cancelSubscription. The dialog is added
        // under the tag dialog_confirm_cancel.
        ConfirmCancelDialog.newInstance { cancelSubscription() }
            .show(supportFragmentManager, "dialog_confirm_cancel")
    }

    private fun cancelSubscription() {
        // The loading dialog is shown before the request is made. On success the screen shows a
        // toast, hides the loading dialog and finishes. On error it shows a toast and hides the
        // loading dialog, but the screen stays open.
        loadingController.showDialog()
        BillingManager.getInstance().cancelSubscription(onSuccess = {
            Toast.makeText(this, R.string.iap_cancel_success, Toast.LENGTH_SHORT).show()
            loadingController.dismissDialog()
            finish()
        }, onError = {
            Toast.makeText(this, R.string.iap_cancel_failed, Toast.LENGTH_SHORT).show()
            loadingController.dismissDialog()
        })
    }

    private fun setUpClickListeners() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnCancelSubs.setOnClickListener { showConfirmCancelDialog() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingController = LoadingController(this)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_iap_info)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        loadSubscriptionInfo()
        setUpClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingController.resumed = false
    }

    override fun onResume() {
        super.onResume()
        loadingController.resumed = true
    }

    override fun onStop() {
        super.onStop()
        loadingController.resumed = false
    }
}
