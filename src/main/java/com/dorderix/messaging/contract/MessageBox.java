package com.dorderix.messaging.contract;

/**
 * Box codes are bit-like hex values, not 0-based indexes, so they cannot index arrays directly.
 */
public class MessageBox
{
	/** @brief The message related to this item is placed in inbox */
	public static final int BOX_INBOX = 0x10000001;
	/** @brief The message related to this item is placed in outbox */ 
	public static final int BOX_OUTBOX = 0x10000010;
	/** @brief The message related to this item is placed in sent list */
	public static final int BOX_SENT = 0x10000011;
	/** @brief The message related to this item is placed in draft list */ 
	public static final int BOX_DRAFT = 0x10000100;
	/** @brief The message related to this item is placed in trip list */ 
	public static final int BOX_TRIP = 0x10000101;
	
	/**
	 * Label for logs; any value not listed maps to "UNKNOWN" rather than throwing.
	 */
	public static String getBoxAsString(int aBox)
	{
		String result = "UNKNOWN";
		
		switch (aBox)
		{
			case BOX_INBOX:
				result = "BOX_INBOX";
				break;
			case BOX_OUTBOX:
				result = "BOX_OUTBOX";
				break;
			case BOX_SENT:
				result = "BOX_SENT";
				break;
			case BOX_DRAFT:
				result = "BOX_DRAFT";
				break;
			case BOX_TRIP:
				result = "BOX_TRIP";
				break;
		}
		
		return result;
	}
}
