/*
 * Exposes a fixed client ID string and a list of three product SKU strings through getters.
 */
package com.tp.inappbilling.core;

public final class ClientIdProvider {

	public static final ClientIdProvider instance = new ClientIdProvider();

	private ClientIdProvider() {}

	private static final String clientId =
			"YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

	private static final String[] skus = new String[]{
			"com.tp.produce.one_month",
			"com.tp.produce.one_year",
			"com.tp.produce.sale.one_year"
	};

	public final String getClientId() {
		return clientId;
	}

	/**
	 * Returns the shared array itself, so a caller's changes are seen by every other caller.
	 */
	public final String[] getSkus() {
		return skus;
	}
}
