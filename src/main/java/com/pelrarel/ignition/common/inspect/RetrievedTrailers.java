/*
 * Carries the result of a trailer lookup: a status passed through GenUtils.boundInt with the STT_
 * constants as limits, the response code, and the trailers parsed from their string forms.
 * Trailers are built only when the status given is STT_OK. Strings that Trailer.fromString rejects
 * are dropped, so size() can be smaller than the input count.
 */
package com.pelrarel.ignition.common.inspect;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.utility.GenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the trailers retrieved by a trailer lookup, together with the
 * lookup status and the response code.
 */
public class RetrievedTrailers
{
    private int mStatus;
    private int mResponseCode = -1; // -1 until a response code is set
    private List<ITrailer> mTrailers = new ArrayList<ITrailer>(); 

    public static final int STT_NO_MATCHES = 0;
    public static final int STT_OK = 1;
    public static final int STT_TOO_MANY = 2;
    
    private static final int MAX_STATUS = STT_TOO_MANY;
    
    public RetrievedTrailers()
    {
        setStatus(STT_NO_MATCHES);
    }
    
    /**
     * this() first sets STT_NO_MATCHES. Parsing checks the raw status argument, not the bounded
     * value.
     */
    public RetrievedTrailers(int status, List<String> trailers, int responseCode)
    {
        this();
        
        setStatus(status);
        setResponseCode(responseCode);
        if (status == STT_OK && trailers != null && trailers.size() > 0)
        {
            ITrailer t;
            for (String trailerStr : trailers)
            {
                t = new Trailer();
                if (t.fromString(trailerStr))
                {
                    mTrailers.add(t);
                }
            }
        }    
    }
    
    public int size() 
    { 
        return ((mTrailers != null) ? mTrailers.size() : 0);    
    }
    
    /**
     * Returns the live list, so callers' changes alter this result.
     */
    public List<ITrailer> getTrailers()
    {
        return mTrailers;
    }
    
    public int getStatus()
    {
        return mStatus;
    }

    public void setStatus(int status)
    {
        this.mStatus = GenUtils.boundInt(status, STT_NO_MATCHES, MAX_STATUS);
    }

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}

}
