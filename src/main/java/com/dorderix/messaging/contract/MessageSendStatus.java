package com.dorderix.messaging.contract;

/**
 * Failed (...10) is numerically smaller than success (...11), so compare these codes for equality
 * only, never by order.
 */
public class MessageSendStatus
{
	/** @brief The message is in sending status */
	public static final int STATUS_SENDING = 0x11100001;
	/** @brief The message is send successfully */
	public static final int STATUS_SUCCESS = 0x11100011;
	/** @brief The message is failed to send*/
	public static final int STATUS_FAILED = 0x11100010;
	/** @brief The message is not sent */
	public static final int STATUS_NOT_SEND = 0x11100100;
}
