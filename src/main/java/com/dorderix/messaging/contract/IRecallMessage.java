package com.dorderix.messaging.contract;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * @brief Message that carries a recall time.
 */
public interface IRecallMessage extends IMessage
{
	/**
	 * Recall time is the only field added to IMessage; MessageType.TYPE_RECALL marks this kind.
	 */
	public DTDateTime getRecallTime();
	public void setRecallTime(DTDateTime recallTime);
}
