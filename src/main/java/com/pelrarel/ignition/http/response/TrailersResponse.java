/*
 * Carries a search status int and a list of trailer info strings. The serialization annotations
 * number the two fields 1 and 2 for the stream's class reader, which readBodyContent applies to
 * this object only on STATUS_OK. bodyToBytes writes the fields itself with a StreamByteBuffer, and
 * bodyToString prints the status and, when present, the list.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StreamByteBuffer;

import java.util.List;

public class TrailersResponse extends HttpResponse
{
    /** Serialized fields */
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Int, actualType = Integer.class)
    private int                 mSearchStatus;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private List<String>        mTrailerInfoList;
    
    public TrailersResponse()
    {
        super();
    }
    
    @Override
    protected byte[] bodyToBytes()
    {
        StreamByteBuffer vstream;

        vstream = new StreamByteBuffer();
        
        // The status is written first for any list state. A list of two strings then adds the
        // count 2 and the two strings.
        vstream.appendInt(mSearchStatus);
        
        // A null list writes no count, so the bytes hold only the status int; an empty list writes
        // a count of 0.
        if (mTrailerInfoList != null)
        {
            vstream.appendInt(mTrailerInfoList.size());
            for (String vinfo : mTrailerInfoList)
            {
                vstream.appendString(vinfo);
            }
        }
        
        return vstream.toByteArray();
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder sb;
        
        sb = new StringBuilder();
        sb.append("mSearchStatus=");
        sb.append(mSearchStatus);
        if (mTrailerInfoList != null)
        {  
            sb.append("|mTrailerInfoList=");
            // Uses the list's own toString, for example |mTrailerInfoList=[A, B].
            sb.append(mTrailerInfoList.toString());
        }
        
        return sb.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream iTransactionStream)
    {
        if(getResponseStatus() == STATUS_OK)
        {
            // Non-OK replies leave both fields at their defaults, 0 and null.
            iTransactionStream.readClass(this);
        }
    }

    public int getSearchStatus()
    {
        return mSearchStatus;
    }

    public void setSearchStatus(int aSearchStatus)
    {
        mSearchStatus = aSearchStatus;
    }

    public List<String> getTrailerInfoList()
    {
        return mTrailerInfoList;
    }

    public void setTrailerInfoList(List<String> aTrailerInfoList)
    {
        mTrailerInfoList = aTrailerInfoList;
    }
}
