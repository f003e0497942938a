package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

/**
 * Every status branch returns null, so this response never serializes a body; the branches only
 * list the statuses 0, 2, 30, 60 and 64 this reply form distinguishes.
 */
public class MessagingReplyFormResponse extends HttpResponse {

	@Override
	protected byte[] bodyToBytes() {
		if (getResponseStatus() == 0)
		{
			return null;
		}
		else if (getResponseStatus() == 2)
		{
			return null;
		}
		else if (getResponseStatus() == 30)
		{
			return null;
		}
		else if (getResponseStatus() == 60)
		{		
			return null;
		}
		else if (getResponseStatus() == 64)
		{
			return null;
		}
		return null;
	}

	@Override
	protected String bodyToString() {
		if (getResponseStatus() == 0)
		{
			return null;
		}
		else if (getResponseStatus() == 2)
		{
			return null;
		}
		else if (getResponseStatus() == 30)
		{
			return null;
		}
		else if (getResponseStatus() == 60)
		{		
			return null;
		}
		else if (getResponseStatus() == 64)
		{
			return null;
		}
		return null;
	}

	/**
	 * No body is read for any status; only the status carried by the base response matters.
	 */
	@Override
	protected void readBodyContent(ITransactionStream stream) {
	}

}
