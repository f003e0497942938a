/*
 * Contract for a form message received in a sync: the same header data as a plain inbox message,
 * but with structured field data as the body, separate signature and attachment image lists, and
 * the template sid, title and a form type code.
 */
package com.dorderix.messaging.contract.http.collector;

import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface ISyncFormMessage {
	/**
	 * Form type codes are bytes; setFormType takes a byte while getFormType returns an int, so a
	 * stored code widens on the way out, for example FORM_TYPE_RPC stored as byte 7 comes back as
	 * int 7.
	 */
	byte FORM_TYPE_STANDARD = 1;
	byte FORM_TYPE_SCHEDULE = 2;
	byte FORM_TYPE_OTA = 3;
	byte FORM_TYPE_TRIP_ACTIVITY_REPLY = 4;
	byte FORM_TYPE_COMPLETE_ROUTE = 5;
	byte FORM_TYPE_SUSPEND_ROUTE = 6;
	byte FORM_TYPE_RPC = 7;

	String getId();
	void setId(String id);
	int getType();
	void setType(int type);
	int getPriority();
	void setPriority(int priority);
	DTDateTime getSentTime();
	void setSentTime(DTDateTime sentTime);
	DTDateTime getReceivedTime();
	void setReceivedTime(DTDateTime receivedTime);
	DTDateTime getReadTime();
	void setReadTime(DTDateTime readTime);
	DTDateTime getRepliedTime();
	void setRepliedTime(DTDateTime repliedTime);
	String getSenderName();
	void setSenderName(String senderName);
	IFormMessageData getBody();
	void setBody(IFormMessageData body);
	boolean isNeedAcknowledgeRead();
	void setIsNeedAcknowledgeRead(boolean isNeedAcknowledgeRead);
	boolean isNeedAcknowledgeReceived();
	void setIsNeedAcknowledgeReceived(boolean isNeedAcknowledgeReceived);
	boolean isNeedReply();
	void setIsNeedReply(boolean isNeedReply);

	List<IImage> getSignatures();
	void setSignatures(List<IImage> signatures);
	List<IImage> getAttachments();
	void setAttachments(List<IImage> attachments);
	long getFormTemplateSid();
	void setFormTemplateSid(long formTemplateSid);
	String getFormTitle();
	void setFormTitle(String formTitle);
	int getFormType();
	void setFormType(byte formType);
}
