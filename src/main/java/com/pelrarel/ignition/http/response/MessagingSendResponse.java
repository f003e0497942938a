/*
 * Messaging send response whose outcome is the status alone: nothing is read from the stream, and
 * the body gives null bytes and null text for every status.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class MessagingSendResponse extends HttpResponse {

	@Override
	protected byte[] bodyToBytes() {
		if (getResponseStatus() == STATUS_OK) {
			return null;
		}

		return null;
	}

	@Override
	protected String bodyToString() {
		if (getResponseStatus() == STATUS_OK) {
			return null;
		}

		return null;
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {

	}

}
