package com.pelrarel.ignition.common.exception;

/**
 * The exception that is thrown when an invalid parameter is passed to a method.
 */
public class ArgumentException extends IgnitionException
{
	/**
	 * Checked exception, so callers must catch or declare it; it shares its serialVersionUID value
	 * with ObcEntryLengthException.
	 */
	private static final long serialVersionUID = 281277453843841513L;

	/**
	 * Constructor for ArgumentException.
	 * 
	 * @param message The exception message.
	 */	
	public ArgumentException (String message) 
	{
		super(message);
	} //end method
} //end class
