package com.pelrarel.ignition.application.video.common;

// Define file upload status
public enum FileUploadStatus
{
	/* User Request. */
	TO_BE_RETRIEVED(3),
	/**
	 * Values are stored as ints; non-negative values cover the user request flow, negative values
	 * the terminal states after it.
	 */
	RETRIEVED(2),
	
	UPLOAD_SUCCESS(1),
	UPLOAD_FAILED(0),
	
	/* end of User Request */
	MISSING(-1),
	BROKEN(-2),
	EXPIRED(-3);
	
	/**
	 * Numeric code returned by getValue(); callers persist or compare this rather than ordinal().
	 */
	private final int mValue;
	
	FileUploadStatus(int value)
	{
		mValue = value;
	}
	
	public int getValue()
	{
		return mValue;
	}
}
