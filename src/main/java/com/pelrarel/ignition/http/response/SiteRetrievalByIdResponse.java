/*
 * Turns a site-lookup reply into a SiteRetrievalResponseData and exposes it. For status 98 it also
 * writes and reads its own fields through the transaction stream. fromBytes drives the main path:
 * it feeds the raw bytes into the stream held in mStream, skips a leading short, reads one JSON
 * string, hands it to deserializeData, and copies the parsed status onto this response.
 * bodyToBytes and readBodyContent both branch on that response status.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.gson.SiteJsonAdapter;

public class SiteRetrievalByIdResponse extends HttpResponse  {
	
	/**
	 * Parsed reply, null until fromBytes runs; it becomes null again when deserializeData returns
	 * null.
	 */
	SiteRetrievalResponseData mSiteRetrievalResponseData ;
    /**
     * Resolved on the first fromBytes call and kept afterwards, so each later call appends its
     * bytes to the same stream before reading.
     */
    ITransactionStream  mStream;
    
    private static final String LOG_TAG = SiteRetrievalByIdResponse.class.getSimpleName();

	@Override
	public byte[] bodyToBytes() {
		int nStatus = getResponseStatus();
		// Stays null for status 0 and for every status other than 98, so only a not-found reply
		// yields body bytes.
		byte[] baRT = null;
		switch (nStatus) {
			case 0: // 0: ok
				break;
			case 98:  // 98: One or more of the requested sites not found.
		    	Logger.get().d(LOG_TAG, "bodyToBytes(): One or more of the requested sites not found.");
				// A new stream per call, so the body holds none of the bytes that fromBytes appended.
				ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
				Logger.get().d(LOG_TAG, "bodyToBytes(): One or more of the requested sites not found." + mSiteRetrievalResponseData.toString());
                // Writes this object's fields through the stream's class serializer.
                stream.appendClass(this);
				baRT = stream.toByteArray();
				break;
	     	default:
	 			Logger.get().e(LOG_TAG, "bodyToBytes(): Unknown status: " + getResponseStatus() );
				break;
		}		
        return baRT;
	}
	
	@Override
	public String bodyToString() {
		return "";
	}
	
	@Override
	public void readBodyContent(ITransactionStream stream) {
		int nStatus = getResponseStatus();
		switch (nStatus) {
			case 0: // 0: ok
				break;
			case 98:  // 98: One or more of the requested sites not found.
		    	// Fills this object's fields from the stream; status 0 and other statuses read
		    	// nothing.
		    	stream.readClass(this);
				Logger.get().d(LOG_TAG, "readBodyContent(): One or more of the requested sites not found.");
				break;
	     	default:
	 			Logger.get().e(LOG_TAG, "readBodyContent(): Unknown status: " + getResponseStatus() );
				break;
		}		
	}
	
 	@Override
    public void fromBytes(byte[] baBuffer) {
    	try {
			if (mStream  == null) {
				mStream = Container.getInstance().resolve(ITransactionStream.class, true);
			}				
			mStream.appendBytes(baBuffer);
			// The status short is discarded because the status comes from the JSON rsp field
			// instead.
			mStream.readShort();  // dummy read to skip status
			String strJson = mStream.readString();
			Logger.get().z(LOG_TAG, "fromBytes(): json response: " + strJson);
	        mSiteRetrievalResponseData = deserializeData(strJson);
	        // Gson returns null for empty input, and the response then carries
	        // STATUS_PARSE_EXCEPTION instead of a parsed status.
	        if (mSiteRetrievalResponseData == null) {
	        	setResponseStatus(STATUS_PARSE_EXCEPTION);   // 13: Null or Invalid value
	        } else {
                setResponseStatus(mSiteRetrievalResponseData.getStatus());    	
	        }
    	} catch(Exception ex){
			Logger.get().e(LOG_TAG, "fromBytes(): Exception: " + ex.getMessage()  );
            // Rethrown after logging. When reading or parsing fails, the caller sees the failure
            // and mSiteRetrievalResponseData keeps its earlier value.
            throw ex;
    	}
    }	
 	
    public SiteRetrievalResponseData deserializeData(String strJson) {
        try {
        	GsonBuilder gsonBuilder = new GsonBuilder();
        	// SiteJsonAdapter handles each Site in the Sites list, and a new Gson is built on
        	// every call.
        	gsonBuilder.registerTypeAdapter(Site.class, new SiteJsonAdapter());
	        Gson gson = gsonBuilder.create();
            return gson.fromJson(strJson,SiteRetrievalResponseData.class);
        } catch(JsonSyntaxException e){
            //There was a json syntax error.
    		Logger.get().e(LOG_TAG, "Json syntax error. " + e);
            // Logged here and rethrown, so fromBytes logs the same error again before rethrowing
            // it.
            throw e;
        }
    }
    
    public SiteRetrievalResponseData getSiteRetrievalByIdResponseData()
    {
        return mSiteRetrievalResponseData;
    }    

}
