/*
 * Pairs an input stream with the OkHttp Response it came from, so close can release both. Any
 * exception during close is logged, not thrown.
 */
package com.obralix.ringtonefree.forphone.model;

import com.obralix.ringtonefree.forphone.utils.AppUtils;

import okhttp3.Response;

import java.io.InputStream;

public class WInputStream {
	private final InputStream inputStream;
	private final Response response;

	public WInputStream(InputStream inputStream, Response response) {
		this.inputStream = inputStream;
		this.response = response;
	}

	public void close() {
		try {
			// A null response is allowed; then only the stream is closed.
			if (response != null) {
				response.close();
			}
			inputStream.close();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
