/*
 * Shows a VIP purchase dialog whose visible buttons depend on one of three screen modes, and
 * reports clicks to a listener rather than acting on them itself. The factory sets the mode,
 * listener and check flag before the fragment is shown. When the view is created, the dialog is
 * sized, then setupClickListeners wires the close and VIP buttons and calls updateButtons to pick
 * the buttons for the mode. In MH402 with the check flag on, a first show runs a five-second
 * countdown and then switches to MH403. Later shows switch straight to MH403. A stored preference
 * records which of these applies.
 */
package com.tp.inappbilling.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.tp.inappbilling.R
import com.tp.inappbilling.databinding.PurchaseVipBinding
import com.tp.inappbilling.prefs.BillingPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dialog hiển thị thông tin VIP với countdown timer và hai loại nút
 */
class PurchaseVipDialog : DialogFragment() {

    /**
     * Selects which buttons updateButtons shows: MH402 shows VIP only, MH403 shows VIP and Reward,
     * and MH404 shows Reward and VIP3.
     */
    enum class ScreenType {
        MH402, MH403, MH404
    }

    private lateinit var binding: PurchaseVipBinding
    private var listener: VipDialogListener? = null
    /**
     * Public and mutable, so updateButtons and the countdown can move the dialog from MH402 to
     * MH403.
     */
    var screenType: ScreenType = ScreenType.MH402
    private var shouldCheckVip: Boolean = false
    /**
     * Kept so that closing or cancelling can stop a countdown that is still running.
     */
    private var countdownJob: Job? = null

    interface VipDialogListener {
        fun onVipClick(dialog: DialogFragment)
        fun onRewardClick(dialog: DialogFragment)
        fun onClose(dialog: DialogFragment)
    }

    companion object {
        @JvmStatic
        fun create(
            screenType: ScreenType,
            shouldCheckVip: Boolean?,
            listener: VipDialogListener?
        ): PurchaseVipDialog {
            return PurchaseVipDialog().apply {
                this.screenType = screenType
                this.listener = listener
                // A null flag is treated as false, which leaves MH402 showing only the VIP button.
                this.shouldCheckVip = shouldCheckVip ?: false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.purchase_vip,
            container,
            false
        )

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Dialog takes 95% of the screen width
        val displayMetrics = resources.displayMetrics
        // For example, a screen 1080 px wide gives a dialog 1026 px wide.
        val width = (displayMetrics.widthPixels * 0.95f).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        setupClickListeners()
    }

    private fun setupClickListeners() {
        if (screenType == ScreenType.MH402) {
            binding.imgClose.alpha = 0.9f
        }
        // Nothing in this class calls dismiss, so the listener decides whether the dialog closes.
        binding.imgClose.setOnClickListener {
            hideCountdownViews()
            listener?.onClose(this)
        }

        // VIP click
        binding.btnVip.setOnClickListener {
            hideCountdownViews()
            listener?.onVipClick(this)
        }

        updateButtons()
    }

    private fun updateButtons() {
        when (screenType) {
            ScreenType.MH402 -> {
                // MH402: Nếu shouldCheckVip = true và là lần đầu tiên thì bắt đầu countdown
                // Nếu không có gì thì chỉ hiển thị nút VIP
                if (shouldCheckVip) {
                    // Kiểm tra xem đã từng hiển thị chưa
                    val context = requireContext()
                    val billingPrefs = BillingPrefs.getInstance(context)
                    val isFirstShow = billingPrefs.isFirstShowIapDownload()

                    // The stored value is compared with true, so both false and null count as
                    // already shown.
                    if (isFirstShow == true) {
                        // Lần đầu tiên: bắt đầu countdown
                        view?.post {
                            scheduleMH403()
                        }
                    } else {
                        // The flag is cleared before the recursive call so that MH403 handles the
                        // rest and this branch is not entered again.
                        shouldCheckVip = false
                        screenType = ScreenType.MH403
                        updateButtons()
                        return
                    }
                }
                binding.btnVip.visibility = View.VISIBLE
                binding.btnReward.visibility = View.GONE
                binding.btnVip3.visibility = View.GONE
            }

            ScreenType.MH403 -> {
                // MH403: hiển thị nút VIP và nút Reward
                binding.btnVip.visibility = View.VISIBLE
                binding.btnReward.visibility = View.VISIBLE
                binding.btnVip3.visibility = View.GONE

                // This listener replaces the one set in setupClickListeners, so a VIP click in
                // MH403 no longer stops a countdown.
                binding.btnVip.setOnClickListener {
                    listener?.onVipClick(this)
                }

                binding.btnReward.setOnClickListener {
                    listener?.onRewardClick(this)
                }
            }

            ScreenType.MH404 -> {
                // MH404: hiển thị nút Reward và nút VIP3
                binding.btnVip.visibility = View.GONE
                binding.btnReward.visibility = View.VISIBLE
                binding.btnVip3.visibility = View.VISIBLE

                binding.btnReward.setOnClickListener {
                    listener?.onRewardClick(this)
                }

                binding.btnVip3.setOnClickListener {
                    // The VIP3 button reports the same event as the VIP button.
                    listener?.onVipClick(this)
                }
            }
        }
    }

    /**
     * Bắt đầu countdown timer 5 giây cho trường hợp MH402 lần đầu
     */
    private fun scheduleMH403() {
        shouldCheckVip = false
        // Launching in the view's lifecycle scope cancels the countdown if the view is destroyed.
        countdownJob = viewLifecycleOwner.lifecycleScope.launch {
            // Hiển thị countdown UI
            binding.loadingChangeUI.visibility = View.VISIBLE
            binding.tvCounting.visibility = View.VISIBLE
            // The close button is hidden while counting, so the dialog can only be left through
            // the VIP button or by cancelling.
            binding.imgClose.visibility = View.GONE

            // Countdown từ 5 đến 1
            for (i in 5 downTo 1) {
                binding.tvCounting.text = "$i"
                delay(1000) // Delay 1 giây
            }

            // Sau khi countdown xong, lưu trạng thái
            val billingPrefs = BillingPrefs.getInstance(requireContext())
            // The flag is written only after the full countdown, so a countdown cancelled early
            // will run again the next time the dialog is shown.
            billingPrefs.setFirstShowIapDownload(false)

            // Ẩn countdown UI và chuyển sang ScreenType MH403
            binding.loadingChangeUI.visibility = View.GONE
            binding.tvCounting.visibility = View.GONE
            binding.imgClose.visibility = View.VISIBLE

            screenType = ScreenType.MH403
            updateButtons()
        }
    }

    /**
     * Ẩn countdown UI
     */
    private fun hideCountdownViews() {
        // Cancelling stops the delay loop before it stores the flag or switches to MH403.
        countdownJob?.cancel()
        binding.loadingChangeUI.visibility = View.GONE
        binding.tvCounting.visibility = View.GONE
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back presses or touches outside the dialog stop the countdown the same way the close
        // button does.
        hideCountdownViews()
        listener?.onClose(this)
    }
}
