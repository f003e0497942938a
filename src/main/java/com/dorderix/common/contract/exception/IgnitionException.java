/*
 * Base checked exception for the subtypes here, built with or without a message.
 */
package com.dorderix.common.contract.exception;

public class IgnitionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IgnitionException()
    {
        super();
    }
    
    public IgnitionException(String message)
    {
        super(message);
    }
}
