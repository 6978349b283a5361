/*
 * Sends billing metrics to Firebase Analytics as named events. Callers reach one shared object
 * through companion.getInstance(), which creates it on first use and keeps it in a static field.
 * Each helper fills in its own parameters and passes them to logEvent. logEvent adds value=1 to
 * every event, writes the key=value list to the debug log and then hands the bundle to Firebase.
 */
package com.tp.inappbilling.core;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.analytics.ktx.ParametersBuilder;
import com.google.firebase.ktx.Firebase;

import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import timber.log.Timber;

public final class ApiMetrics {

	private static ApiMetrics instance;

	public static final Companion companion = new Companion();

	private static ApiMetrics getInstance() {
		return instance;
	}

	private static void setInstance(ApiMetrics apiMetrics) {
		instance = apiMetrics;
	}

	public static final class Companion {

		private Companion() { }

		public final ApiMetrics getInstance() {
			// The object is created on the first call, and later calls return the same one.
			if (ApiMetrics.getInstance() == null) ApiMetrics.setInstance(new ApiMetrics());
			return ApiMetrics.getInstance();
		}
	}

	public ApiMetrics() { }

	public final void logTimeLoad(
			String api,
			long time,
			final String host
	) {
		final String apiType;
		// A null api logs nothing, and so does any name other than the three cases below, because
		// the default branch returns.
		if (api != null) {
			switch (api) {
				case "signin": {
					apiType = "Login";
					break;
				}
				case "purchase": {
					apiType = "Purchase";
					break;
				}
				case "getsubcription": {
					apiType = "GetVipInfo";
					break;
				}
				default:
					return;
			}

			// Example: api "signin", time 350 and host "h" send api_type=Login, time=350 and
			// domain=h, plus value=1.
			logEvent("e0_iap_time_load_api", params -> {
				params.param("api_type", apiType);
				params.param("time", time);
				params.param("domain", host);
				return Unit.INSTANCE;
			});
		}

	}

	public final void logAckFailure(final Integer errorCode) {
		logEvent("e0_iap_ack_failure", params -> {
			// A null error code is sent as 0, so the parameter is always present.
			params.param("error_code", errorCode != null? errorCode : 0);
			return Unit.INSTANCE;
		});
	}

	public final void logBuyFailure(final Integer errorCode) {
		logEvent("e0_iap_buy_failure", params -> {
			params.param("error_code", errorCode != null? errorCode : 0);
			return Unit.INSTANCE;
		});
	}

	public final void logConnectFailure() {
		logEvent("e0_iap_connect_billing_client_failure",null);
	}

	public final void logEvent(final String eventName) {
		logEvent(eventName, null);
	}

	public final void logEvent(final String eventName, Function1<? super ParametersBuilder, Unit> builderAction) {
		FirebaseAnalytics analytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);

		ParametersBuilder params = new ParametersBuilder();
		// This is set before the builder action runs, so an action that also sets "value" replaces
		// the 1.
		params.param("value", 1L);
		if (builderAction != null) {
			builderAction.invoke(params);
		}

		Set<String> keys = params.getBundle().keySet();
		Timber.d("IAPFirebase " + eventName + " " + CollectionsKt.joinToString(keys, ", ", "", "", -1, "...",
				it -> it + "=" + params.getBundle().get(it)));

		analytics.logEvent(eventName, params.getBundle());
	}
}
