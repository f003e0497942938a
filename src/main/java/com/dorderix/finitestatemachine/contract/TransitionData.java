/*
 * Holds one value of type T, fixed at construction.
 */
package com.dorderix.finitestatemachine.contract;

public class TransitionData<T>
{
    private final T mData;

    public TransitionData(T data)
    {
        mData = data;
    }

    public T getData()
    {
        return mData;
    }
}
