package com.pelrarel.ignition.application.login.model;

public class ErrorActionException extends Exception{

	private final static String ERROR_STRING_PREFIX = "[rorActionException] The valid actions should only be: ACTION_LOGOUT : ";
	
	private static final long serialVersionUID = 1L;


	/**
	 * Construct all login exception with passed in error string
	 */
	public ErrorActionException(String messageParam)
	{
		// Every message starts with this fixed prefix followed by the caller's text.
		super(ERROR_STRING_PREFIX + messageParam);
	}

}
