package com.pelrarel.ignition.common.engine.utils;

/**
 * Raised when an engine buffer does not hold the layout that SerializeUtil reads.
 */
public class SerializeException extends RuntimeException
{
    public SerializeException(String message)
    {
        super(message);
    }
}
