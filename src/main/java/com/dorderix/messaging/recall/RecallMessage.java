/*
 * Builds a recall message: a base message of the recall type that asks for no reply and no
 * received or read acknowledgement, and carries a message id and a recall time.
 */
package com.dorderix.messaging.recall;

import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.contract.IRecallMessage;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.utility.datetime.DTDateTime;

public class RecallMessage extends BaseMessage implements IRecallMessage
{
	public RecallMessage()
	{
		setMessageType(MessageType.TYPE_RECALL);
		setNeedReplied(false);
		setNeedAcknowledgeReceived(false);
		setNeedAcknowledgeRead(false);
	}//end RecallMessage
	
	public RecallMessage(String messageId, DTDateTime recallTime)
	{
		this();
		
		setMessageId(messageId);
		setRecallTime(recallTime);
	}//end RecallMessage
	
	@Override
	public DTDateTime getRecallTime()
	{
		// No separate field holds the recall time; it is the inherited sent time, so setting
		// either one changes both.
		return this.getSentTime();
	}//end getRecallTime

	@Override
	public void setRecallTime(DTDateTime recallTime)
	{
		this.setSentTime(recallTime);
	}//end setRecallTime
}//end class RecallMessage
