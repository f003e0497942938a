/*
 * Checked exception with an optional wrapped cause; serialVersionUID is fixed at 1.
 */
package com.pelrarel.ignition.session.model;

public class InvalidateDriverCacheException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidateDriverCacheException()
    {
    }

    public InvalidateDriverCacheException(Exception e)
    {
        super(e);
    }

}
