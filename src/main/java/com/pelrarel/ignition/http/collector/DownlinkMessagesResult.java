/*
 * Carries the new, changed and deleted message sets of a message sync as one downlink result, and
 * moves them through the stream's class-level append and read using the three annotated fields at
 * indexes 1 to 3. Besides the plain accessors, getUpdatedMessageList rebuilds each sent-message
 * change as a fresh base message obtained from the container's messaging service. That conversion
 * runs on every call and reads mUpdatedMessageList at that moment, so setting the list first
 * changes what later calls return.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.http.collector.ISyncDeletedMessages;
import com.dorderix.messaging.contract.http.collector.ISyncMessagesResult;
import com.dorderix.messaging.contract.http.collector.ISyncNewMessages;
import com.dorderix.messaging.contract.http.collector.ISyncSentMessageChanges;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.ArrayList;
import java.util.List;

public class DownlinkMessagesResult implements IDownlinkResult,  ISyncMessagesResult {

	/*********************** Properties **********************/
	@IgnitionSerializeIndexAnnotation(index = 1, actualType = ISyncNewMessages.class, type = IgnitionSerializeType.Interface)
	protected ISyncNewMessages mNewMessages;

	/**
	 * A list of changes, annotated with its element interface type rather than the list type.
	 */
	@IgnitionSerializeIndexAnnotation(index = 2, actualType = ISyncSentMessageChanges.class, type = IgnitionSerializeType.Interface)
	protected List<ISyncSentMessageChanges> mUpdatedMessageList;
	
	@IgnitionSerializeIndexAnnotation(index = 3, actualType = ISyncDeletedMessages.class, type = IgnitionSerializeType.Interface)
	protected ISyncDeletedMessages mDeletedMessages;

	/******************** Accessor Methods *******************/
	public ISyncNewMessages getNewMessages() {
		return mNewMessages;
	}

	public void setNewMessages(ISyncNewMessages newmssages) {
		mNewMessages = newmssages;
	}

	public List<ISyncSentMessageChanges> getUpdatedMessages() {
		return mUpdatedMessageList;
	}
	
	
	/**
	 * Builds a new list on each call, so edits to the returned messages do not reach
	 * mUpdatedMessageList.
	 */
	public List<IMessage> getUpdatedMessageList() {
		return getUpdatedMessageList(mUpdatedMessageList);
	}

	public void setUpdatedMessages(List<ISyncSentMessageChanges> updatedMessages) {
		mUpdatedMessageList = updatedMessages;
	}


	public ISyncDeletedMessages getDeletedMessages() {
		return mDeletedMessages;
	}

	public void setDeletedMessages(ISyncDeletedMessages deletedMessages) {
		mDeletedMessages = deletedMessages;
	}

	@Override
	public void deserializeFromByte(ITransactionStream StreamIn) {
		StreamIn.readClass(this);
	}

	@Override
	public ITransactionStream serializeTo(ITransactionStream StreamOut) {
		if (StreamOut == null) {
			StreamOut = Container.getInstance().resolve(
					ITransactionStream.class, true);
		}
		StreamOut.appendClass(this);
		return StreamOut;
	}
	
	private List<IMessage> getUpdatedMessageList(List<ISyncSentMessageChanges> datatoConvert) {
		List<IMessage> messagelist = null;
		// The messaging service is resolved before the null check, so it is looked up even when
		// there is nothing to convert.
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		// A null input gives null, not an empty list, and an empty input gives an empty list.
		// Order is kept, so the third change becomes the third message, carrying only its id and
		// its received, read and replied times.
		if(datatoConvert != null) {
			messagelist = new ArrayList<IMessage>();
			for(int i=0; i<datatoConvert.size();i++) {
				ISyncSentMessageChanges sentMessage = datatoConvert.get(i);
				IMessage message = messaging.getNewBaseMessage();
				message.setMessageId(sentMessage.getId());
				message.setReceivedTime(sentMessage.getReceivedTime());
				message.setReadTime(sentMessage.getReadTime());
				message.setReplyTime(sentMessage.getRepliedTime());
				messagelist.add(message);
			}
		}
		return messagelist;
	}
	
	

}
