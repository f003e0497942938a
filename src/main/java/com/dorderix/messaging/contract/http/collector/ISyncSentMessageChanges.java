/*
 * Carries the id of a sent message with its updated read, received and replied times.
 */
package com.dorderix.messaging.contract.http.collector;

import com.dorderix.utility.datetime.DTDateTime;

public interface ISyncSentMessageChanges {
	String getId();
	void setId(String id);
	DTDateTime getReadTime();
	void setReadTime(DTDateTime readTime);
	DTDateTime getReceivedTime();
	void setReceivedTime(DTDateTime receivedTime);
	DTDateTime getRepliedTime();
	void setRepliedTime(DTDateTime repliedTime);
}
