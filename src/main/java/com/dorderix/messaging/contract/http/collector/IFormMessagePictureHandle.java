/*
 * Identifies one picture by the id of its message and its file name.
 */
package com.dorderix.messaging.contract.http.collector;

public interface IFormMessagePictureHandle {
	String getMessageId();
	void setMessageId(String messageId);
	String getFileName();
	void setFileName(String fileName);
}
