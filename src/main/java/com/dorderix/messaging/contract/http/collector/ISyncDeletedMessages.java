/*
 * Holds the ids of inbox messages and of sent messages reported as deleted during a sync.
 */
package com.dorderix.messaging.contract.http.collector;

import java.util.List;

public interface ISyncDeletedMessages {
	List<String> getDeletedInboxMessageIDList();
	void setDeletedInboxMessageIDList(List<String> deletedInboxMessageIDList);
	List<String> getDeletedSentMessageIDList();
	void setDeletedSentMessageIDList(List<String> deletedSentMessageIDList);
}
