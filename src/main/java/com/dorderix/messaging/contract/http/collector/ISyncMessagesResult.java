/*
 * Result of one message sync: changes to sent messages, newly arrived messages and deleted message
 * ids, plus the updated messages offered as a list of IMessage.
 */
package com.dorderix.messaging.contract.http.collector;

import com.dorderix.messaging.contract.IMessage;

import java.util.List;

public interface ISyncMessagesResult {
	List<ISyncSentMessageChanges> getUpdatedMessages();
	void setUpdatedMessages(List<ISyncSentMessageChanges> updatedMessages);
	ISyncNewMessages getNewMessages();
	void setNewMessages(ISyncNewMessages newMessages);
	ISyncDeletedMessages getDeletedMessages();
	void setDeletedMessages(ISyncDeletedMessages deletedMessages);
	List<IMessage> getUpdatedMessageList();
}
