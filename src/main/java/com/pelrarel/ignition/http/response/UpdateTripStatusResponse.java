/*
 * Carries the reply to a trip status update, whose body is a single long trip identifier that is
 * present only when the status is STATUS_OK. readBodyContent, bodyToBytes and bodyToString all
 * check that status first. For any other status nothing is read, the byte body is null and the
 * text is empty.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

public class UpdateTripStatusResponse extends HttpResponse
{
    //==============================================================================================
    //Variables
    //==============================================================================================

    /**
     * The unique identifier of the trip
     */
    private long mActualTripSID;

    //==============================================================================================
    //Functions implemented by derived classes
    //==============================================================================================

    @Override
    protected byte[] bodyToBytes()
    {
        if(getResponseStatus() == STATUS_OK)
        {
            // Eight bytes, the same width that readBodyContent reads with readLong.
            return ByteConvertor.longToEightBytes(mActualTripSID);
        }
        return null;
    }

    @Override
    protected String bodyToString()
    {
        if(getResponseStatus() == STATUS_OK)
        {
            return "mActualTripSID=" + mActualTripSID;
        }
        return "";
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        if(getResponseStatus() == STATUS_OK)
        {
            //If the trip was updated, a long is expected
            mActualTripSID = stream.readLong();
        }
    }

    /**
     * Stays 0 unless a STATUS_OK body was read, since the field is set nowhere else.
     */
    public long getActualTripSID()
    {
        return mActualTripSID;
    }
}
