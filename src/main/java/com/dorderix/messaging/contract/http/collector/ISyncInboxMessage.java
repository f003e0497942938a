/*
 * Contract for a plain inbox message received in a sync, with its id, type, priority, send,
 * receive, read and reply times, sender name, a text body and flags for read and receipt
 * acknowledgement and for a needed reply.
 */
package com.dorderix.messaging.contract.http.collector;

import com.dorderix.utility.datetime.DTDateTime;

public interface ISyncInboxMessage {
	String getId();
	void setId(String id);
	int getType();
	void setType(int type);
	int getPriority();
	void setPriority(int priority);
	DTDateTime getSentTime();
	void setSentTime(DTDateTime sendTime);
	DTDateTime getReceivedTime();
	void setReceivedTime(DTDateTime receivedTime);
	DTDateTime getReadTime();
	void setReadTime(DTDateTime readTime);
	DTDateTime getRepliedTime();
	void setRepliedTime(DTDateTime repliedTime);
	String getSenderName();
	void setSenderName(String senderName);
	String getBody();
	void setBody(String body);
	boolean isNeedAcknowledgeRead();
	void setIsNeedAcknowledgeRead(boolean isNeedAcknowledgeRead);
	boolean isNeedAcknowledgeReceived();
	void setIsNeedAcknowledgeReceived(boolean isNeedAcknowledgeReceived);
	boolean isNeedReply();
	void setIsNeedReply(boolean isNeedReply);
}
