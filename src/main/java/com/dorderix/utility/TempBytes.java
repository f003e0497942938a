/*
 * Holds a byte array by reference, not a copy; copyTo writes all of it into a destination array at
 * the given offset.
 */
package com.dorderix.utility;

public class TempBytes
{
    private byte[] mBytes;

    public TempBytes(byte[] bytes)
    {
        mBytes = bytes;
    }

    public void copyTo(byte[] dstArray, int dstOffset)
    {
        System.arraycopy(mBytes, 0, dstArray, dstOffset, mBytes.length);
    }

    public byte[] getBytes()
    {
        return mBytes;
    }

    public long length()
    {
        return mBytes.length;
    }
}
