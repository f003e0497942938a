/*
 * Phone activation update reply whose meaning lies entirely in the status. isSuccess and
 * isInvalidPin each test the status against one constant, while the body reads nothing and encodes
 * to null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class PhoneActivateUpdateResponse extends HttpResponse {

	public boolean isSuccess() {
		return getResponseStatus() == STATUS_OK;
	}
	
	public boolean isInvalidPin() {
		return getResponseStatus() == STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN;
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
