package com.tp.inappbilling.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * Stateless helpers; the singleton instance holds no data.
 */
public final class AppSignature {

	public static final AppSignature instance = new AppSignature();

	private AppSignature() {}

	@SuppressLint("HardwareIds")
	public static final String getAndroidId(Context context) {
		// A null context or a null ANDROID_ID both yield an empty string, never null.
		if (context == null) return "";
		String android_id = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID
		);
		return android_id == null ? "" : android_id;
	}

	public static final String getDeviceName(Context context) {
		d.d.a.a.b_2.f(context);

		String deviceName = d.d.a.a.b_2.d();
		return deviceName;
	}
}
