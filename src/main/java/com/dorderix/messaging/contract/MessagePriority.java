package com.dorderix.messaging.contract;

/**
 * Priorities rise in value from 1 for low to 3 for high, so larger means more urgent.
 */
public class MessagePriority
{
	/** @brief Low priority message*/
	public static final int PRIORITY_LOW = 0x01;
	/** @brief Medium priority message*/
	public static final int PRIORITY_MEDIUM = 0x02;
	/** @brief High priority message*/
	public static final int PRIORITY_HIGH = 0x03;
}
