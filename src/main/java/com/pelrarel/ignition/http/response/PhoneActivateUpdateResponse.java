package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

/**
 * Status 0 means success and 37 an invalid PIN; no body is carried either way.
 */
public class PhoneActivateUpdateResponse extends HttpResponse {

	public boolean isSuccess() {
		return getResponseStatus() == 0;
	}
	
	public boolean isInvalidPin() {
		return getResponseStatus() == 37;
	}
	
	@Override
	public byte[] bodyToBytes() {
		return null;
	}

	@Override
	public String bodyToString() {
		return null;
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		// do nothing
	}
}
