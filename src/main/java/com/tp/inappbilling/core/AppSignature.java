/*
 * Gathers device and app identity strings: the Android ID, a readable device name, and a Base64
 * SHA-1 digest of the app's signing certificate. Each method is static and stands alone. The ID
 * and signature methods return an empty string rather than null when nothing can be read.
 */
package com.tp.inappbilling.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;

import com.jaredrummler.android.device.DeviceName;

import java.security.MessageDigest;

public final class AppSignature {

	public static final AppSignature instance = new AppSignature();

	private AppSignature() {}

	@SuppressLint("HardwareIds")
	public static final String getAndroidId(Context context) {
		// A null context, or a null setting value, both yield an empty string.
		if (context == null) return "";
		String androidId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID
		);
		return androidId == null ? "" : androidId;
	}

	public static final String getDeviceName(Context context) {
		// DeviceName is initialised with the context before getDeviceName is called.
		DeviceName.init(context);

		return DeviceName.getDeviceName();
	}

	/**
	 * SHA-1 of the app's signing certificate, Base64; empty when it can't be read.
	 */
	@SuppressLint("PackageManagerGetSignatures")
	public static final String getSignature(Context context) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			// Only the first certificate is hashed, and any exception also yields an empty string.
			if (signatures == null || signatures.length == 0) return "";
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}
}
