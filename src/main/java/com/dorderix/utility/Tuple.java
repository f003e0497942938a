/*
 * Mutable pair of two values of independent types, read and replaced through getters and setters;
 * it defines no equals or hashCode.
 */
package com.dorderix.utility;

public class Tuple<TFirst, TSecond>
{
    private TFirst mFirst;
    private TSecond mSecond;

    public Tuple(TFirst first, TSecond second)
    {
        this.mFirst = first;
        this.mSecond = second;
    }

    public TFirst getFirst()
    {
        return mFirst;
    }

    public TSecond getSecond()
    {
        return mSecond;
    }

    public void setFirst(TFirst first)
    {
        mFirst = first;
    }

    public void setSecond(TSecond second)
    {
        mSecond = second;
    }
}
