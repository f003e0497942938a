/*
 * Handles a delete-messages reply. On success nothing follows the status. The inbox and sent
 * not-found statuses carry a list of message ids, which readClass reads into mMidList and
 * appendClass writes back out. Any other status is only logged.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

/**
 * 删除消息
 *
 */
public class DeleteMessagesResponse extends HttpResponse {
	private static final String LOG_TAG = "DeleteMessagesResponse";

	/**
	 * Index 0 of the annotation-driven layout, which appendClass and readClass use to place this
	 * list.
	 */
	@IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, index = 0, actualType=String.class)
    private List<String> mMidList;

	/**
     * @return the serialized message id list when a message was not found, otherwise null
     */
	@Override
	protected byte[] bodyToBytes() {
		ITransactionStream oField;
		switch (this.getResponseStatus()) {
		case STATUS_OK:
            break;
		case STATUS_INBOX_MESSAGE_NOT_FOUND:
			Logger.get().v(LOG_TAG, "Inbox message not found.");
			// Both not-found statuses serialize the same way: a fresh stream from the container
			// receives this object's annotated fields.
			oField = Container.getInstance().resolve(ITransactionStream.class,true);
            oField.appendClass(this);
            return oField.toByteArray();
        case STATUS_SENT_MESSAGE_NOT_FOUND:
        	Logger.get().v(LOG_TAG, "Sent message not found.");
			oField = Container.getInstance().resolve(ITransactionStream.class,true);
            oField.appendClass(this);
            return oField.toByteArray();
        default:
        	Logger.get().v(LOG_TAG, "Unconfirmed status. [ status=" + this.getResponseStatus() + "]");
        	break;
		}
		return null;
	}

	@Override
	protected String bodyToString() {
		return null;
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		switch (this.getResponseStatus()) {
		case STATUS_OK:
			Logger.get().v(LOG_TAG, "Delete message success.");
            break;
		case STATUS_INBOX_MESSAGE_NOT_FOUND:
			// Fills mMidList. On success the list stays null unless setMidList was called.
			stream.readClass(this);
			Logger.get().v(LOG_TAG, "Inbox message not found.");
        	break;
        case STATUS_SENT_MESSAGE_NOT_FOUND:
        	stream.readClass(this);
        	Logger.get().v(LOG_TAG, "Sent message not found.");
        	break;
        default:
        	Logger.get().v(LOG_TAG, "Unconfirmed status. [ status=" + this.getResponseStatus() + "]");
        	break;
		}
	}

	/**
	 * True only for STATUS_OK, so a not-found status counts as failure even though ids were
	 * returned.
	 */
	public boolean isSuccess() {
		return this.getResponseStatus() == STATUS_OK;
	}
	
	public List<String> getMidList() {
		return mMidList;
	}

	public void setMidList(List<String> midList) {
		this.mMidList = midList;
	}
}
