package com.tp.inappbilling.core;

/**
 * Implementations supply the device type, app ID and device ID (getMobileId: Context.getDeviceId is taken).
 */
public interface AppIdProvider {

	DeviceType getDeviceType();

	String getAppId();

	String getMobileId();
}
