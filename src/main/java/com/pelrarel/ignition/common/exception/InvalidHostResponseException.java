package com.pelrarel.ignition.common.exception;

/**
 * Thrown when a host response is not valid.
 */
public class InvalidHostResponseException extends RuntimeException
{
	/**
	 * Prefix for every message, so the no-argument form yields "InvalidHostResponseException
	 * :InvalidHostResponseException".
	 */
	private static final String TAG = "InvalidHostResponseException";
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for InvalidHostResponseException.
	 */
	public InvalidHostResponseException()
	{
		this(TAG);
	} //end constructor

	/**
	 * Constructor for InvalidHostResponseException.
	 * @param message The exception message.
	 */
	public InvalidHostResponseException(String message)
	{
		// Unchecked, unlike the IgnitionException family. A message "bad crc" becomes
		// "InvalidHostResponseException :bad crc".
		super(TAG + " :" + message);
	} //end constructor
} //end class
