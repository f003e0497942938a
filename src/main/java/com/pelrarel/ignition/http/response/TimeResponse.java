/*
 * Carries one date-time as the whole response body. readBodyContent reads it from the stream,
 * bodyToBytes writes it with a StreamByteBuffer, and bodyToString prints it in universal form. No
 * method here checks the response status.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.datetime.DTDateTime;

public class TimeResponse extends HttpResponse
{
    // Data members
    private DTDateTime          mDateTime;
    
    public TimeResponse()
    { }

    public DTDateTime getDateTime()
    {
        return mDateTime;
    }
    
    public void setDateTime(DTDateTime aDateTime)
    {
        mDateTime = aDateTime;
    }
    
    @Override
    protected byte[] bodyToBytes()
    {
        StreamByteBuffer vstream;
        
        vstream = new StreamByteBuffer();
        // Written whatever the response status is.
        vstream.appendDateTime(mDateTime);

        return vstream.toByteArray();
        
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder sb;
        
        sb = new StringBuilder();
        
        sb.append("mDateTime=");
        // A null date-time prints as just mDateTime=.
        if (mDateTime != null)
        {
            sb.append(mDateTime.toUniversalString());
        }
        
        return sb.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream iTransactionStream)
    {
        // The date-time is read for every status.
        mDateTime = iTransactionStream.readDateTime();
    }
    
}
