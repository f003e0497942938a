package com.pelrarel.ignition.application.login.model;

/**
 * Thrown when a driver cannot be logged in because the driver is missing or has no driver id.
 */
public class InvalidDriverException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidDriverException(String messageParam)
	{
		super(messageParam);
	}
}
