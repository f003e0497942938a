/*
 * Holds a site-lookup reply as Gson fills it: a short status under the JSON key rsp and a list of
 * Site under Sites. Its stream body methods read nothing, give an empty byte array and a null
 * string.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.annotations.SerializedName;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.application.trip.entity.Site;

import java.util.ArrayList;
import java.util.List;

public class SiteRetrievalResponseData extends HttpResponse {
	private static final String LOG_TAG = "DriverLogResponseData";

    @SerializedName("rsp")
    private final short mStatus;

    @SerializedName("Sites")
    private final List<Site> mSites;
 

    /**
     * Gson can use this constructor, so a field missing from the JSON keeps status 13 or an empty
     * list.
     */
    public SiteRetrievalResponseData(){
        mStatus = 13;   // 13: Null or Invalid value
        mSites = new ArrayList<Site>();
    }


    public short getStatus() {
        return mStatus;
    }
    
    public List<Site> getSites() {
        return mSites;
    }


	@Override
	protected byte[] bodyToBytes() {
		return new byte[0];
	}

	@Override
	protected String bodyToString() {
		return null;
	}

	@Override
	protected void readBodyContent(ITransactionStream iTransactionStream) {
		
	}
}
