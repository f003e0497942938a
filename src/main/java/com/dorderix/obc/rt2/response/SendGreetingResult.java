/*
 * Immutable result of sending a greeting: a success flag and a reply value, both set once in the
 * constructor.
 */
package com.dorderix.obc.rt2.response;

import com.dorderix.obc.contract.rt2.response.ISendGreetingResult;

public class SendGreetingResult implements ISendGreetingResult
{
    /**
     * Returned unchanged by getResult.
     */
    private final boolean mResult;
    private final int mActualReply;

    public SendGreetingResult(final boolean result, final int actualReply)
    {
        this.mResult = result;
        this.mActualReply = actualReply;
    }

    @Override
    public boolean getResult()
    {
        return mResult;
    }
}
