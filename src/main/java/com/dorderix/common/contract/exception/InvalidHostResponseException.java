/*
 * Unchecked exception that prefixes every message with its simple name and " :", so "x" becomes
 * "InvalidHostResponseException :x".
 */
package com.dorderix.common.contract.exception;

public class InvalidHostResponseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = InvalidHostResponseException.class.getSimpleName();

    public InvalidHostResponseException()
    {
        // With no message, the name ends up prefixed to itself.
        this(TAG);
    }

    public InvalidHostResponseException(String message)
    {
        super(TAG + " :" + message);
    }
}
