/*
 * Lists three video request kinds, each holding a fixed integer code that getValue returns.
 */
package com.pelrarel.ignition.application.video.common;

// Video user defined request type.
public enum RequestType
{
	USER_REQUEST(0),
	EXT_USER_REQUEST(1),
	EXT_ENGINE_REQUEST(2);

	private int mValue;

	RequestType(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}
}
