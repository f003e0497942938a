package com.pelrarel.ignition.common.engine.utils;

/**
 * Raised when the native engine returns no result, or an error in place of one; carries the
 * engine's error code and message.
 */
public class NullReturnedValueException extends Exception
{
    public NullReturnedValueException(String message, int errorCode)
    {
        super("(" + errorCode + ") " + message);
    }
}
