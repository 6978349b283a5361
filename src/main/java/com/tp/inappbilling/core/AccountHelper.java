package com.tp.inappbilling.core;

import android.content.Context;
import android.widget.TextView;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.SkuDetails;
import com.tp.inappbilling.prefs.BillingPrefs;
import com.tp.inappbilling.worker.SaleOffInAppNotifyWorker;
import com.tp.inappbilling.worker.SaleOffWorker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;

import timber.log.Timber;

public final class AccountHelper {

	public static final AccountHelper instance = new AccountHelper();

	private AccountHelper() {}

	/**
	 * Maps short ISO 8601 week and day durations to day counts; other periods, such as months,
	 * have no entry.
	 */
	private static final Map<String, Integer> periodDays = MapsKt.mapOf(
			TuplesKt.to("P1W", 7),
			TuplesKt.to("P2W", 14),
			TuplesKt.to("P3W", 21),
			TuplesKt.to("P4W", 28),
			TuplesKt.to("P7D", 7),
			TuplesKt.to("P6D", 6),
			TuplesKt.to("P5D", 5),
			TuplesKt.to("P4D", 4),
			TuplesKt.to("P3D", 3),
			TuplesKt.to("P2D", 2),
			TuplesKt.to("P1D", 1)
	);

	/**
	 * How many percent cheaper the sale off is, i.e. what the discount is
	 */
	public static final Integer calcSaleOffPercent(HashMap<String, SkuDetails> skuDetails) {
		// Both the regular and the sale yearly product must be present, otherwise the result is
		// null.
		SkuDetails yearlySkuDetails = skuDetails.get("com.tp.produce.one_year");
		if (yearlySkuDetails == null) {
			return null;
		}

		SkuDetails saleOffSkuDetails = skuDetails.get("com.tp.produce.sale.one_year");
		if (saleOffSkuDetails == null) {
			return null;
		}

		// Example: price micros of 1000 for yearly and 600 for sale gives (1 - 0.6) * 100 = 40.
		double percent = (1.0 - (saleOffSkuDetails.getPriceAmountMicros() * 1.0)/yearlySkuDetails.getPriceAmountMicros()) * 100;
		return MathKt.roundToInt(percent);
	}

	/**
	 * Returns the timestamp when the SaleOff will no longer be valid.
	 * <p>
	 * It is 6 hours after starting the timer.
	 *
	 * @return A time stamp of when the sale off will be over or null if a sale off countdown is not running
	 */
	public static final Long getCountdownEndTime(Context context) {
		BillingPrefs.Companion prefs = BillingPrefs.companion;
		// Only an explicit true flag yields an end time; a null flag counts as not running.
		if (Boolean.TRUE.equals(prefs.getInstance(context).getRunningSaleOff())) {

			Long lastSaleOffTime2 = prefs.getInstance(context).getLastSaleOffTime();
			if (lastSaleOffTime2 != null) {
				// 6 hours is 21,600,000 ms, added to the stored start time.
				return lastSaleOffTime2 + (6 * 60 * 60 * 1000L);
			}
		}
		return null;
	}

	public static final boolean isLastCheckStale(Context context) {
		// True when the last sale off started more than 24 hours ago (or never)
		Long lastSaleOffTime = BillingPrefs.companion.getInstance(context).getLastSaleOffTime();
		// A missing start time counts as epoch 0, so the check always reports stale.
		if (lastSaleOffTime == null) lastSaleOffTime = 0L;

		// 24 hours is 86,400,000 ms, which fits in an int without overflow.
		return System.currentTimeMillis() - lastSaleOffTime > 24 * 60 * 60 * 1000;
	}

	/**
	 * Checks if the Sale Off has expired. Which is 6 hours after starting the timer.
	 */
	public static final boolean isCountdownExpired(Context context) {
		BillingPrefs.Companion prefs = BillingPrefs.companion;
		Long lastSaleOffTime = prefs.getInstance(context).getLastSaleOffTime();
		// With no stored start time the countdown counts as expired and the flag is left
		// untouched.
		boolean expired = true;
		if (lastSaleOffTime != null) {
			expired = System.currentTimeMillis() - lastSaleOffTime > 6 * 60 * 60 * 1000;

			if (expired) {
				// An expired check also clears the running flag in prefs as a side effect.
				prefs.getInstance(context).setRunningSaleOff(false);
			}
		}
		return expired;
	}

	public static final boolean shouldShowSaleOffAlert(Context context) {
		Boolean isActiveSaleOff = BillingPrefs.companion.getInstance(context).isActiveSaleOff();
		// Needs an active sale off and no sale off started within the last 24 hours.
		return Boolean.TRUE.equals(isActiveSaleOff) && isLastCheckStale(context);
	}

	public static final void formatCountdown(TextView textView, long remainMillis) {
		// Hours do not wrap at 24, so 90,061,000 ms shows as 25:01:01.
		Object[] args = new Object[]{
				TimeUnit.MILLISECONDS.toHours(remainMillis),
				TimeUnit.MILLISECONDS.toMinutes(remainMillis) % 60,
				TimeUnit.MILLISECONDS.toSeconds(remainMillis) % 60
		};

		String countdownText = String.format("%02d:%02d:%02d", args);
		textView.setText(countdownText);
	}

	/**
	 * Schedules the sale off alert 40 seconds from now, unless one is already queued.
	 */
	public static final void scheduleSaleOffAlert(Context context) {
		if (!shouldShowSaleOffAlert(context)) return;

		Timber.d("SaleOff scheduled alert");

		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SaleOffInAppNotifyWorker.class)
				.setInitialDelay(40000L, TimeUnit.MILLISECONDS)
				.build();

		// KEEP leaves a request already queued under this name in place.
		WorkManager.getInstance(context).enqueueUniqueWork("sale_off_in_app", ExistingWorkPolicy.KEEP, request);
	}

	/**
	 * Starts the 6 hour sale off countdown if it is not running yet.
	 *
	 * @return true if the countdown was started
	 */
	public static final boolean startSaleOffCountdown(Context context) {
		if (!shouldShowSaleOffAlert(context)) return false;

		BillingPrefs.Companion prefs = BillingPrefs.companion;
		// Only an explicit false starts the countdown; a null flag leaves it unstarted.
		if (Boolean.FALSE.equals(prefs.getInstance(context).getRunningSaleOff())) {
			prefs.getInstance(context).setRunningSaleOff(true);
			prefs.getInstance(context).setLastSaleOffTime(System.currentTimeMillis());

			OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SaleOffWorker.class)
					.setInitialDelay((6 * 60 * 60 * 1000L), TimeUnit.MILLISECONDS)
					.build();

			// REPLACE swaps any pending request under this name for this new 6 hour one.
			WorkManager.getInstance(context).enqueueUniqueWork("sale_off_countdown", ExistingWorkPolicy.REPLACE, request);

			return true;
		}
		return false;
	}

	/**
	 * Ends the sale off and forgets that the user has seen it.
	 */
	public static final void turnOffSaleOff(Context context) {
		BillingPrefs prefs = BillingPrefs.getInstance(context);
		prefs.setRunningSaleOff(false);
		prefs.setUserCareSaleOff(false);
	}

	public final Map<String, Integer> getPeriodDays() {
	  return periodDays;
	}
}
