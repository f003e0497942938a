/*
 * Holds the activity id returned by an update. It is read as a long from the stream and written
 * back as eight bytes, only when the status is STATUS_OK. Other statuses leave it at 0, give null
 * body bytes and an empty string.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

public class UpdateActivityInfoResponse extends HttpResponse
{
    private long                mActualActivitySid = 0L;
    
    public UpdateActivityInfoResponse()
    { }

    @Override
    protected byte[] bodyToBytes()
    {
        if (getResponseStatus() == STATUS_OK)
        {
            // Always eight bytes, one long, converted by ByteConvertor.
            return ByteConvertor.longToEightBytes(mActualActivitySid);
        }
        return null;
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder sb;
        
        sb = new StringBuilder();
        
        if (getResponseStatus() == STATUS_OK)
        {    
            sb.append("mActualSid=");
            // An OK reply with id 42 gives mActualSid=42.
            sb.append(mActualActivitySid);
        }
        
        return sb.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream iTransactionStream)
    {
        if(getResponseStatus() == STATUS_OK)
        {
            mActualActivitySid = iTransactionStream.readLong();
        }
    }
    
    public long getActualSid()
    {
        return mActualActivitySid;
    }
}
