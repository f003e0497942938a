/*
 * Holds only a response code, fixed at construction, for replies that carry no payload.
 */
package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.command.response.IObcSimpleResponse;

public class ObcSimpleResponse implements IObcSimpleResponse {
	private final int mResponseCode;

	public ObcSimpleResponse(int responseCode) {
		mResponseCode = responseCode;
	}

	@Override
	public int getResponseCode() {
		return mResponseCode;
	}
}
