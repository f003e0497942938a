package com.pelrarel.ignition.application.video.common;

//Video User Defined Request Options.
public enum TriggerType
{
	/**
	 * getValue() codes are fixed by the constructor, not by ordinal().
	 */
	ENGINE(0),
	USER(1),
	DRIVER(2);

	private int mValue;

	TriggerType(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}
}
