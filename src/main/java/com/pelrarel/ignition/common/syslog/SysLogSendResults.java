/*
 * Carries the outcome of a SysLog send as an integer result code plus an error message, built with
 * a code and adjusted later through the setters. The code is meant to be one of the ERROR_
 * constants, but nothing checks it.
 */
package com.pelrarel.ignition.common.syslog;

/**
 * Holds SysLog Uploader results.
 */
public class SysLogSendResults 
{
	/**
	 * An error code representing the result message.
	 */
	private int m_result;
	/**
	 * No error.
	 */
	public static final int ERROR_SUCCESS = 0;
	/**
	 * Object was not saved.
	 */
	public static final int ERROR_NOT_SAVED = 1;
	/**
	 * An exception was encountered.
	 */
	public static final int ERROR_EXCEPTION = 2;
	/**
	 * The error message.
	 */
	private String m_errorMessage;
	
	/**
	 * Constructor
	 * @param result One of the static ERROR values.
	 */
	public SysLogSendResults(int result)
	{
		m_result = result;
		// Starts with an empty message rather than null, so getErrorMessage returns null only if
		// setErrorMessage was given null.
		m_errorMessage = "";
	}
	
	/**
	 * Get the result code
	 * @return One of the static ERROR values.
	 */
	public int getResult()
	{
		return m_result;
	}
	
	/**
	 * Set the result code
	 * @param value One of the static ERROR values.
	 */
	public void setResult(int value)
	{
		m_result = value;
	}
	
	/**
	 * Get the error message.
	 * @return the error message.
	 */
	public String getErrorMessage()
	{
		return m_errorMessage;
	}
	
	/**
	 * Set the error message.
	 * @param value the error message.
	 */
	public void setErrorMessage(String value)
	{
		m_errorMessage = value;
	}
}
