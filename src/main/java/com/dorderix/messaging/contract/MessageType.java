package com.dorderix.messaging.contract;

/**
 * Message kinds 1 to 4; these are separate from box, priority and send status codes even where
 * values overlap.
 */
public class MessageType
{
	/** @brief Text message*/
	public static final int TYPE_TEXT = 0x01;
	/** @brief Form message */
	public static final int TYPE_FORM = 0x02;
	/** @brief Alert message */
	public static final int TYPE_ALERT = 0x03;
	/** @brief Recall message */
	public static final int TYPE_RECALL = 0x04;
}
