/*
 * Checked IgnitionException subtype whose only constructor takes a message.
 */
package com.dorderix.common.contract.exception;

public class ArgumentException extends IgnitionException
{
	private static final long serialVersionUID = 281277453843841513L;

	public ArgumentException(String message)
	{
		super(message);
	}
}
