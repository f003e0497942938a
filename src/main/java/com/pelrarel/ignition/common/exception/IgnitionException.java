package com.pelrarel.ignition.common.exception;

/**
 * The exception that is the base class for other exceptions in the application.
 */
public class IgnitionException extends Exception
{
	/**
	 * Checked base type: every subclass here that extends it must be caught or declared by
	 * callers.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for Exception.
	 */
	public IgnitionException ()
	{
		super();
	} //end method

	/**
	 * Constructor for Exception.
	 * 
	 * @param message The exception message.
	 */
	public IgnitionException (String message)
	{
		super(message);
	} //end method
} //end class
