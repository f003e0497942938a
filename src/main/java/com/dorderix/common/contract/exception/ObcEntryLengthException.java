/*
 * Checked IgnitionException subtype that carries only a message.
 */
package com.dorderix.common.contract.exception;

public class ObcEntryLengthException extends IgnitionException
{
	private static final long serialVersionUID = 281277453843841513L;

	public ObcEntryLengthException(String message)
	{
		super(message);
	}
	
}
