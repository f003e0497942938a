package com.pelrarel.ignition.common.exception;

/**
 * The exception that is thrown when an OBC entry has an invalid length.
 */
public class ObcEntryLengthException extends IgnitionException
{
	/**
	 * Same serialVersionUID value as ArgumentException; the two are distinct classes, so this does
	 * not clash.
	 */
	private static final long serialVersionUID = 281277453843841513L;

	/**
	 * Constructor for ObcEntryLengthException.
	 * 
	 * @param message The exception message.
	 */	
	public ObcEntryLengthException (String message) 
	{
		super(message);
	} //end method
} //end class
