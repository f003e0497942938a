/*
 * Carries a picture sync result, read from the transaction stream and written back only when the
 * status is STATUS_OK. readBodyContent creates a SyncFormMessagesPicturesResult for the stream to
 * fill by class. bodyToBytes serializes that object through a newly resolved stream, and
 * bodyToString reports how many images it holds. Server errors and unknown statuses are only
 * logged, so the result stays unread and the body bytes are null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.http.collector.SyncFormMessagesPicturesResult;

public class SyncFormMessagesPicturesResponse extends HttpResponse
{
	private static final String LOG_TAG = "SyncFormMessagePicturesResponse";

	/**
	 * Set only when an OK body is read; for any other status it keeps its previous value, null on
	 * a new response.
	 */
	private SyncFormMessagesPicturesResult mResult;

    /**
     * Typed as Object, so callers cast it to SyncFormMessagesPicturesResult.
     */
    public Object getData()
	{
		return mResult;
	}
	
    public boolean isSuccess()
	{
		return getResponseStatus() == STATUS_OK;
	}
	
	@Override
	protected byte[] bodyToBytes()
	{
        ITransactionStream vstream;
        byte[] barray = null;
        
		switch(getResponseStatus())
		{
			case STATUS_OK: // Successful
				vstream = Container.getInstance().resolve(ITransactionStream.class, true);
				// The whole result object goes through the stream's class serializer.
				vstream.appendClass(mResult);
		        barray = vstream.toByteArray();
				break;
				
			case STATUS_SERVER_ERROR: // Server-side error
				Logger.get().v(LOG_TAG, "Server-side error, please try later.");
				break;
				
			default: // Unknown
				Logger.get().v(LOG_TAG, "Unconfirmed status. [ status=" + getResponseStatus() + "]");
				break;
		}		

		return barray;
	}

    @Override
    protected String bodyToString()
    {
        StringBuilder sb;
        
        sb = new StringBuilder();
        
        if (getResponseStatus() == STATUS_OK)
        {
            sb.append("Images=");
            // Only the count is shown, for example Images=4 for four images; non-OK statuses give
            // an empty string.
            sb.append(mResult.getImages().size());
        }     
        return sb.toString();
    }

	@Override
	protected void readBodyContent(ITransactionStream aStream)
	{
    	switch(getResponseStatus())
    	{
	        case STATUS_OK: // Successful
                // A fresh result per read, so nothing from an earlier read survives.
                mResult = new SyncFormMessagesPicturesResult();
                aStream.readClass(mResult);
	            break;
	            
	        case STATUS_SERVER_ERROR: // Server-side error
	            Logger.get().v(LOG_TAG, "Server-side error, please try later.");	        
	            break;
	            
	        default: // Unknown
                Logger.get().v(LOG_TAG, "Unconfirmed status. [ status=" + getResponseStatus() + "]");
                break;
    	}   
	}
}
