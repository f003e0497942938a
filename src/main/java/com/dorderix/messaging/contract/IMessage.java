/*
 * Declares the state that a messaging message exposes, and makes it a Parcelable so
 * implementations must write and read that state when passed through Android parcels. The state
 * covers identifiers, title and body, box, priority, type, send status, and the reply and
 * acknowledgement flags with their timestamps. Most flag setters come as a boolean and an int
 * overload, so callers holding either form can set the same flag.
 */
package com.dorderix.messaging.contract;

import android.os.Parcelable;

import com.dorderix.utility.datetime.DTDateTime;

public interface IMessage extends Parcelable
{

	/** @brief 0x07 RPC Message */
	byte FUNCTION_TYPE_RPC = 0x07;
	
	public int getSendStatus();
	public String getDriverId();
	public String getSenderName();
	public boolean isReplied();
	public int getMessagePriority();
	public int getMessageBox();
	public DTDateTime getSentTime();
	public long getRelaySerialNumber();
	public boolean isRead();
	public boolean isNeedReplied();
	public boolean isNeedAcknowledgeReceived();
	public DTDateTime getReadTime();
	public boolean isFinishAcknowledgeRead();
	/**
	 * Takes no argument, and no method on this interface clears the mark; isMarkedDeleted reads it
	 * back.
	 */
	public void markAsDeleted();
	public void setMessageId(String aValue);
	public void setMessageType(int aValue);
	public void setMessageTitle(String aValue);
	public String getMessageId();
	public void setReceivedTime(DTDateTime receivedTime);
	public void setDriverId(String aValue);
	public void setRepliedStatus(boolean isReplied);
	public void setMessagePriority(int value);
	public void setNeedAcknowledgeReceived(boolean needAcknowledgeReceived);
	public String getMessageTitle();
	public void setRelaySerialNumber(long relaySerialNumber);
	/**
	 * The int counterpart of setNeedReplied, which sits under a different name further down.
	 */
	public void setIsNeedReplied(int isNeedReply);
	public void setSendStatus(int sendStatus);
	public DTDateTime getReplyTime();
	public DTDateTime getReceivedTime();
	/**
	 * The int overload of setRepliedStatus; the boolean form is declared earlier, and both feed
	 * isReplied.
	 */
	public void setRepliedStatus(int isReplied);
	public void setNeedReplied(boolean needReplied);
	public int getMessageType();
	public boolean isFinishAcknowledgeReceived();
	public void setSentTime(DTDateTime sentTime);
	public void setReplyTime(DTDateTime replyTime);
	public void setFunctionType(int value);
	public void setNeedAcknowledgeReceived(int needAcknowledgeReceived);
	public void setAcknowledgeReceivedStatus(boolean isAcknowledged);
	public void setSenderName(String aValue);
	public void setMessageBox(int aValue);
	public boolean isMarkedDeleted();
	public void setAcknowledgeReceivedStatus(int isAcknowledged);
	/**
	 * Returned as a String and paired with setReplyMessageID, the same form that getMessageId
	 * uses.
	 */
	public String getReplyMessageID();
	public void setReadTime(DTDateTime readTime);
	public void setReplyMessageID(String replyMessageID);
	public boolean isNeedAcknowledgeRead();
	public void setNeedAcknowledgeRead(boolean needAcknowledgeRead);
	public void setNeedAcknowledgeRead(int needAcknowledgeRead);
	public void setAcknowledgeReadStatus(boolean isAcknowledged);
	public void setAcknowledgeReadStatus(int isAcknowledged);
	public int getFunctionType();
	public String getMessageBody();
	public void setMessageBody(String messageBody);
}
