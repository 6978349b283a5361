package com.tp.inappbilling.core;

/**
 * Implementations supply the device type, app ID and device ID.
 */
public interface AppIdProvider {

	DeviceType getDeviceType();

	String getAppId();

	String getDeviceId();
}
