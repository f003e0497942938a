/*
 * Messaging send-form response with no body data. OK, server-error, user-not-found and every other
 * status all give null bytes and null text.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class MessagingSendFormResponse extends HttpResponse {

	@Override
	protected byte[] bodyToBytes() {
		if (getResponseStatus() == STATUS_OK)
		{
			return null;
		}
		else if (getResponseStatus() == STATUS_SERVER_ERROR)
		{
			return null;
		}
		else if (getResponseStatus() == STATUS_USER_NOT_FOUND)
		{
			return null;
		}
		
		return null;
	}

	@Override
	protected String bodyToString() {
		if (getResponseStatus() == STATUS_OK)
		{
			return null;
		}
		else if (getResponseStatus() == STATUS_SERVER_ERROR)
		{
			return null;
		}
		else if (getResponseStatus() == STATUS_USER_NOT_FOUND)
		{
			return null;
		}
		
		return null;
	}

	/**
	 * Reads nothing, so the status is the only information this response holds.
	 */
	@Override
	protected void readBodyContent(ITransactionStream stream) {
	}

}
