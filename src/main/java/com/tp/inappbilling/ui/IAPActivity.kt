/*
 * Shows the subscription purchase screen: the user picks a monthly or yearly plan, sees prices
 * taken from BillingManager's SKU details, and starts a purchase through BillingManager.
 * planSelection is an observable field whose listener keeps the month and year views' selected
 * state in step, and the purchase button reads it to choose the product id and the analytics
 * events. Price text is rebuilt each time the SKU details LiveData emits, either as a plain yearly
 * price with a saving against twelve months or, while a sale runs, as sale and struck-through
 * regular prices. During a sale, a countdown timer started in onResume and cancelled in onPause
 * shows the remaining time and switches back to regular prices when it ends. On destroy the sale
 * may be turned off, depending on how the screen was opened and whether the sale-off flag was set.
 */
package com.tp.inappbilling.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.Observer
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.tp.inappbilling.R
import com.tp.inappbilling.billing.BillingManager
import com.tp.inappbilling.core.AccountHelper
import com.tp.inappbilling.core.ApiMetrics
import com.tp.inappbilling.core.AppIdProvider
import com.tp.inappbilling.core.OffsetSpan
import com.tp.inappbilling.core.StrokeSpan
import com.tp.inappbilling.core.ViewVisibility
import com.tp.inappbilling.databinding.ActivityIapBinding
import com.tp.inappbilling.prefs.BillingPrefs
import com.tp.inappbilling.tracking.EventTracker
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class IAPActivity : AppCompatActivity() {

    enum class SubscriptionPeriod { MONTHLY, YEARLY }

    private lateinit var loadingController: LoadingController
    private lateinit var binding: ActivityIapBinding
    /**
     * Starts as YEARLY, so the yearly plan is preselected once onCreate calls notifyChange.
     */
    private val planSelection = ObservableField<SubscriptionPeriod>(SubscriptionPeriod.YEARLY)
    /**
     * Mirrors the chosen period onto both the container view and the radio view of each plan, so
     * exactly one pair is selected; a null value leaves the views unchanged.
     */
    private val planListener = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            when (planSelection.get()) {
                SubscriptionPeriod.MONTHLY -> {
                    binding.viewMonth.isSelected = true
                    binding.rdbMonth.isSelected = true
                    binding.viewYear.isSelected = false
                    binding.rdbYear.isSelected = false
                }

                SubscriptionPeriod.YEARLY -> {
                    binding.viewMonth.isSelected = false
                    binding.rdbMonth.isSelected = false
                    binding.viewYear.isSelected = true
                    binding.rdbYear.isSelected = true
                }
                null -> Unit
            }
        }
    }

    /**
     * Null when the intent has no extras; callers compare it with true, so null counts as not
     * opened by the user.
     */
    private val fromUser by lazy {
        intent.extras?.getBoolean("from_user", false)
    }
    /**
     * Every analytics call below goes through ?., so a null instance skips logging without
     * failing.
     */
    private val metrics: ApiMetrics? = ApiMetrics.companion.instance
    /**
     * Set in onCreate and used by the back button to detect a quit within two seconds.
     */
    private var openedAt = 0L

    // Unless opened by the user, flags the sale offer as seen after five seconds on screen
    private var saleOffJob = MainScope().launch {
        // onDestroy cancels this job, so leaving the screen before the delay ends never sets the
        // flag.
        if (fromUser == true) return@launch
        delay(5000)
        BillingPrefs.getInstance(this@IAPActivity).isUserCareSaleOff = true
    }

    /**
     * Filled from the SKU details map; each is null when the map lacks its product id, and the
     * price methods skip or return early in that case.
     */
    private var detailsMonth: SkuDetails? = null
    private var detailsYear: SkuDetails? = null
    private var saleDetailsYear: SkuDetails? = null

    companion object {
        /**
         * The fromUser argument becomes the from_user extra that the fromUser property reads.
         */
        fun createIntent(context: Context, fromUser: Boolean, sale: Boolean): Intent {
            return Intent(context, IAPActivity::class.java).apply {
                putExtra("from_user", fromUser)
            }
        }
    }

    /**
     * Non-null only between onResume and onPause, and only while a sale with a known end time is
     * running.
     */
    private var saleOffTimer: CountDownTimer? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingController = LoadingController(this)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_iap)
        openedAt = System.currentTimeMillis()
        setContentView(binding.root)

        planSelection.addOnPropertyChangedCallback(planListener)
        // The callback fires only on later changes, so this forces one call to show the initial
        // YEARLY selection in the views.
        planSelection.notifyChange()

        showProBadge()
        // Read once here; the purchase button uses this captured value to choose between the sale
        // and regular yearly product.
        val isSale = BillingPrefs.getInstance(this).runningSaleOff == true

        // ObservableField.set notifies only when the value differs, so tapping the plan that is
        // already chosen triggers nothing.
        binding.viewMonth.setOnClickListener { planSelection.set(SubscriptionPeriod.MONTHLY) }
        binding.viewYear.setOnClickListener { planSelection.set(SubscriptionPeriod.YEARLY) }
        binding.btnBack.setOnClickListener {
            // Logs only when the screen has been open under 2000 ms and BillingManager's
            // requestCode is 1.
            if (System.currentTimeMillis() - openedAt < 2000 && BillingManager.getInstance().requestCode == 1){
                metrics?.logEvent("e0_iap_view_vip_back_detail_quit_in_2s")
            }
            finish()
        }
        binding.tvPrivacyPolicy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")))
        }

        binding.btnStartTrial.setOnClickListener {
            // The dialog is dismissed again in onBuyError or onSuccess.
            loadingController.showDialog()

            metrics?.logEvent("e0_iap_purchase_click_start_trial")
            metrics?.logEvent(if (planSelection.get() == SubscriptionPeriod.YEARLY) "e0_iap_choose_yearly" else "e0_iap_choose_monthly")
            EventTracker.getInstance().trackEvent(if (planSelection.get() == SubscriptionPeriod.YEARLY)"3bzpew" else "vslzyn")
            metrics?.logEvent(if (planSelection.get() == SubscriptionPeriod.YEARLY) "e0_iap_purchase_click_start_yearly" else "e0_iap_purchase_click_start_monthly")

            BillingManager.getInstance().run {
                // Maps requestCode 0 to 4 to a source event; any other value logs nothing.
                val sourceEvent = when (this.requestCode) {
                    0-> "e0_iap_purchase_click_start_case_bar"
                    1-> "e0_iap_purchase_click_start_case_back"
                    2-> "e0_iap_purchase_click_start_case_down"
                    3-> "e0_iap_purchase_click_start_case_explain"
                    4-> "e0_iap_purchase_click_start_case_other"

                    else -> null
                }
                if (sourceEvent != null) {
                    metrics?.logEvent(sourceEvent)
                }
            }

            // Monthly always buys the one-month product; yearly buys the sale product when isSale
            // was true in onCreate, and the regular one otherwise.
            BillingManager.getInstance().buySubscription(
                this@IAPActivity,
                if (planSelection.get() == SubscriptionPeriod.MONTHLY) "com.tp.produce.one_month" else if (isSale) "com.tp.produce.sale.one_year" else "com.tp.produce.one_year",
                object : BillingManager.BuyResultListener {
                    override fun onStart() {
                        // INVISIBLE hides the plan container but keeps its layout space while the
                        // purchase runs.
                        binding.viewContainerIAP.visibility = View.INVISIBLE
                    }

                    override fun onBuyError(resultCode: Int, message: String) {
                        loadingController.dismissDialog()
                        finish()
                    }

                    override fun onSuccess() {
                        loadingController.dismissDialog()
                        val application = this@IAPActivity.application
                        metrics?.logEvent("e0_iap_purchase_success")
                        // Plan-specific success events are logged only when the application
                        // implements AppIdProvider; otherwise only the generic success event is
                        // logged before finishing.
                        if (application is AppIdProvider) {
                            if (planSelection.get() == SubscriptionPeriod.YEARLY) {
                                metrics?.logEvent(
                                    if (isSale)"e0_iap_purchase_success_yearly_sale"
                                else "e0_iap_purchase_success_yearly")
                                EventTracker.getInstance().trackEvent(if (isSale)"55xtne" else "nqnfcc")
                                // A null deviceType throws here. Ordinals 0 to 2 map to levels 1 to
                                // 3, and any higher ordinal logs no level event.
                                when((application).deviceType!!.ordinal+1){
                                    1-> metrics?.logEvent("e0_iap_purchase_success_yearly_user_1")
                                    2-> metrics?.logEvent("e0_iap_purchase_success_yearly_user_2")
                                    3-> metrics?.logEvent("e0_iap_purchase_success_yearly_user_3")
                                }

                            } else if (planSelection.get() == SubscriptionPeriod.MONTHLY) {
                                EventTracker.getInstance().trackEvent("4iiivv")

                                metrics?.logEvent("e0_iap_purchase_success_monthly")
                                // Same ordinal-to-level mapping as the yearly branch, with the
                                // same throw on a null deviceType.
                                when((application).deviceType!!.ordinal+1){
                                    1-> metrics?.logEvent("e0_iap_purchase_success_monthly_user_1")
                                    2-> metrics?.logEvent("e0_iap_purchase_success_monthly_user_2")
                                    3-> metrics?.logEvent("e0_iap_purchase_success_monthly_user_3")
                                }
                            }
                        }
                        finish()
                    }
                })
        }
        // Each emission replaces all three details from the map, so a product missing from a later
        // map becomes null again; prices are then redrawn using the sale flag as stored at that
        // moment.
        BillingManager.getInstance().skuDetails.observe(this, Observer<HashMap<String, SkuDetails>> { map ->
            detailsMonth = map["com.tp.produce.one_month"]
            detailsYear = map["com.tp.produce.one_year"]
            saleDetailsYear = map["com.tp.produce.sale.one_year"]

            updatePrices(BillingPrefs.getInstance(this@IAPActivity).runningSaleOff == true)
        })

        displayChristmasUI()

        binding.tvAutoRenew.text =
            getString(R.string.auto_renew_first) +"\n"+getString(R.string.auto_renew_second)
    }

    override fun onDestroy() {
        // The preference is read at destroy time, so the sale is turned off if the user opened the
        // screen or stayed long enough for saleOffJob to set the flag.
        if (fromUser == true || BillingPrefs.getInstance(this).isUserCareSaleOff == true) {
            AccountHelper.turnOffSaleOff(this)
        }
        super.onDestroy()
        saleOffJob.cancel()
        loadingController.resumed = false
        planSelection.removeOnPropertyChangedCallback(planListener)
        BillingManager.getInstance().clearBuyResultListener()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here and rebuilding in onResume ties the countdown to the stored end time
        // rather than to a paused timer.
        saleOffTimer?.cancel()
        saleOffTimer = null
    }

    override fun onResume() {
        super.onResume()
        loadingController.resumed = true

        // The end time comes from AccountHelper, so the remaining time is recomputed on every
        // resume.
        val endTime = AccountHelper.getCountdownEndTime(this)
        if (BillingPrefs.getInstance(this).runningSaleOff == true && endTime != null) {
            val currentTime = System.currentTimeMillis()
            // Example: an end time 90,000 ms after now gives ticks one second apart for 90
            // seconds. If the end time has already passed, the duration is zero or negative and
            // CountDownTimer calls onFinish at once, which shows regular prices.
            saleOffTimer = object : CountDownTimer(endTime - currentTime, 1000) {
                override fun onFinish() {
                    // Switches only the display to the non-sale layout; runningSaleOff itself is
                    // not changed here.
                    updatePrices(false)
                }

                override fun onTick(millis: Long) {
                    AccountHelper.formatCountdown(binding.tvSaleOffCountdown, millis)
                }
            }
            saleOffTimer?.start()
        }
    }

    override fun onStop() {
        super.onStop()
        loadingController.resumed = false
    }

    private fun displayChristmasUI() {
        // A true isNoel loads the red background behind a translucent black placeholder and shows
        // the Christmas group; anything else, null included, uses the green background and hides
        // the group.
        if (BillingPrefs.getInstance(this).isNoel == true) {
            Glide.with(this).load(R.drawable.foxf_promo_new_abtest_bachground_red)
                .placeholder(ColorDrawable(Color.argb(200, 0, 0, 0)))
                .into(binding.imgBackground)

            ViewVisibility.show(binding.groupNoel)
            val title = SpannableString("It's Christmas Time,\nIt's Sale Time")
            // The stroke span covers the whole title, including the line break.
            title.setSpan(
                StrokeSpan(Color.WHITE, 8f), 0, title.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            binding.tvNoelTitle.text = title
        } else {
            Glide.with(this).load(R.drawable.foxf_promo_new_abtest_bachground_green)
                .into(binding.imgBackground)
            ViewVisibility.gone(binding.groupNoel)
        }
    }

    private fun showProBadge() {
        var suffix = " PRO⭐"
        // Typed as Any?, and its toString text supplies both the label and the span offsets.
        val appName: Any? = BillingManager.getInstance().appName

        val content = SpannableString(appName.toString() + suffix)

        // Colours the whole suffix, from the leading space through the star, starting right after
        // the app name.
        content.setSpan(
            ForegroundColorSpan(Color.parseColor("#ffdd40")),
            appName.toString().length,
            content.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Only the star after " PRO" gets the smaller badge styling
        content.setSpan(
            RelativeSizeSpan(0.5f),
            appName.toString().length + "PRO".length + 1,
            content.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Covers the same star-only range as the size span above.
        content.setSpan(
            OffsetSpan(20f),
            appName.toString().length + "PRO".length + 1,
            content.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        binding.text1.text = content
    }

    private fun showYearlyPriceOnly() {
        // Hides the sale group in case an earlier sale display showed it.
        ViewVisibility.gone(binding.groupSaleOff)

        detailsYear?.let { yearlyInfo ->
            binding.tvYearlyPrice.text = yearlyInfo.price

            // Stays 0 when monthly details are missing, which leaves the saving text empty.
            var discount = 0

            detailsMonth?.let { monthlyInfo ->
                val yearlyRate = yearlyInfo.priceAmountMicros * 100.0 / (monthlyInfo.priceAmountMicros * 12.0)
                // Yearly cost as a percentage of twelve monthly payments: 30,000,000 micros yearly
                // against 5,000,000 monthly gives 50, so the saving is 50. A yearly price at or
                // above twelve months gives zero or less, and no saving text.
                discount = 100 - yearlyRate.roundToInt()
            }

            // The resource string contains the literal 60, which is replaced with the computed
            // saving.
            binding.tvYearSave.text = if (discount > 0) {
                getString(R.string.save_subscribe_one_year)
                    .replace("60", discount.toString())
            } else {
                ""
            }
        }
    }

    private fun showSaleOffUI() {
        // All three details are needed; if any is missing, the method returns and leaves the
        // current price display as it was.
        if (detailsYear == null || detailsMonth == null || saleDetailsYear == null) return

        ViewVisibility.show(binding.groupSaleOff)

        val regularPrice = detailsYear!!.price
        val discountPrice = saleDetailsYear!!

        // Both strings use the same price_rate format with a price and the period unit.
        val discountPriceFormatted = String.format(getString(R.string.price_rate), discountPrice.price, getString(R.string.period_unit), )
        val regularPriceFormatted = String.format(getString(R.string.price_rate), regularPrice, getString(R.string.period_unit), )

        // Sale price first, then the regular price struck through
        val combinedPrice = "$discountPriceFormatted $regularPriceFormatted"
        val strikeStyledSpan = SpannableString(combinedPrice)

        // Each span starts one past the sale text, skipping the separating space, so only the
        // regular price is greyed, struck through and shrunk.
        strikeStyledSpan.setSpan(
                ForegroundColorSpan(Color.parseColor("#5e646c")),
                discountPriceFormatted.length + 1,
                combinedPrice.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        strikeStyledSpan.setSpan(
                StrikethroughSpan(),
                discountPriceFormatted.length + 1,
                combinedPrice.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Sets the w6 font when drawing, then lets RelativeSizeSpan apply the 0.7 size.
        strikeStyledSpan.setSpan(
            object : RelativeSizeSpan(0.7f) {
                override fun updateDrawState(ds: TextPaint) {
                    ds.typeface = ResourcesCompat.getFont(this@IAPActivity, R.font.w6)
                    super.updateDrawState(ds)
                }
            },
            discountPriceFormatted.length + 1,
            combinedPrice.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        ViewVisibility.show(binding.viewSaleOffPrice)

        // Sale price relative to the regular yearly price: 20,000,000 sale micros against
        // 40,000,000 gives (1 - 0.5) * 100 = 50, shown as 50% OFF.
        val offPercentage = ((1 - discountPrice.priceAmountMicros * 1.0 / detailsYear!!.priceAmountMicros) * 100).roundToInt()
        binding.tvSaleRate.text = "${offPercentage}%\nOFF"
        binding.tvSaleOffPrice.text = strikeStyledSpan

        // The sale price goes on the first line in red, and the regular price on the second,
        // struck through and smaller; the +1 offsets skip the newline.
        val priceCombination = "${discountPrice.price}\n${detailsYear!!.price}"
        val priceSpanStrike = SpannableString(priceCombination)

        priceSpanStrike.setSpan(
            ForegroundColorSpan(Color.parseColor("#f54c4c")),
            0,
            discountPrice.price.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        priceSpanStrike.setSpan(
            StrikethroughSpan(),
            discountPrice.price.length + 1,
            priceCombination.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        priceSpanStrike.setSpan(
            object : RelativeSizeSpan(0.8f) {
                override fun updateDrawState(ds: TextPaint) {
                    ds.typeface = ResourcesCompat.getFont(this@IAPActivity, R.font.w6)
                    super.updateDrawState(ds)
                }
            },
            discountPrice.price.length + 1,
            priceCombination.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        binding.tvYearlyPrice.text = priceSpanStrike

        // While a sale is shown, the saving label gets the sale background.
        binding.tvYearSave.setBackgroundResource(R.drawable.sale_off_year_txt)
        var savePercentYear = 0
        detailsMonth?.let { monthlyInfo ->
            val yearlyRate = discountPrice.priceAmountMicros * 100.0 / (12.0 * monthlyInfo.priceAmountMicros)
            // Saving of the sale yearly price against twelve months: 20,000,000 against 5,000,000
            // monthly gives 2,000,000,000 / 60,000,000 ≈ 33.3, rounded to 33, so 67 is shown.
            savePercentYear = 100 - yearlyRate.roundToInt()
        }

        binding.tvYearSave.text = if (savePercentYear > 0) {
            getString(R.string.save_subscribe_one_year).replace("60", savePercentYear.toString())
        } else {
            ""
        }
    }


    private fun updatePrices(isSaleActive: Boolean) {
        // The monthly price and both free-trial headers are set whenever their details exist,
        // whatever the sale state.
        detailsMonth?.let { monthInfo ->
            binding.tvMonthlyPrice.text = monthInfo.price
            try {
                // The trial period is looked up in periodDays; any exception from the lookup or
                // the formatting is swallowed and leaves the header text unchanged.
                binding.tvHeaderMonth.text = String.format(getString(R.string.format_days_free), AccountHelper.instance.periodDays[monthInfo.freeTrialPeriod])
            } catch (e: Exception) {
            }
        }

        detailsYear?.let { yearInfo ->
            try {
                binding.tvHeaderYear.text = String.format(getString(R.string.format_days_free), AccountHelper.instance.periodDays[yearInfo.freeTrialPeriod])
            } catch (e: Exception) {
            }
        }

        // Chooses between the two yearly layouts, both of which read the details fields set by the
        // observer.
        if (isSaleActive) {
            showSaleOffUI()
        } else {
            showYearlyPriceOnly()
        }
    }
}
