/*
 * Response to a messaging reply-form request whose body carries no data. For OK, server-error,
 * user-not-found, inbox-message-not-found and cannot-replied statuses, and for any other status,
 * both the byte form and the text form of the body come back null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class MessagingReplyFormResponse extends HttpResponse {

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
		else if (getResponseStatus() == STATUS_INBOX_MESSAGE_NOT_FOUND)
		{		
			return null;
		}
		else if (getResponseStatus() == STATUS_INBOX_MESSAGE_CANNOT_REPLIED)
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
		else if (getResponseStatus() == STATUS_INBOX_MESSAGE_NOT_FOUND)
		{		
			return null;
		}
		else if (getResponseStatus() == STATUS_INBOX_MESSAGE_CANNOT_REPLIED)
		{
			return null;
		}
		return null;
	}

	/**
	 * Consumes nothing from the stream, so nothing after the status is read and no field is set.
	 */
	@Override
	protected void readBodyContent(ITransactionStream stream) {
	}

}
