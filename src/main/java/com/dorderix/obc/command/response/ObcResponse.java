/*
 * Immutable pair of a device response code and its raw payload bytes, returned exactly as passed
 * in.
 */
package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.command.response.IObcResponse;

public class ObcResponse implements IObcResponse {
	private final int mResponseCode;
	private final byte[] mResponsePayload;

	public ObcResponse(int responseCode, byte[] responsePayload) {
		mResponseCode = responseCode;
		// The array reference is kept as given, so changes to the caller's array stay visible
		// through getResponsePayload.
		mResponsePayload = responsePayload;
	}

	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	@Override
	public byte[] getResponsePayload() {
		return mResponsePayload;
	}
}
