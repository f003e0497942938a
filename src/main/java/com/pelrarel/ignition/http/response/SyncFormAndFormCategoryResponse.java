/*
 * Carries the result of a form and form-category sync, read from and written to the transaction
 * stream only when the status is STATUS_OK. readBodyContent creates a fresh
 * SyncFormAndFormCategoryResult for the stream to fill by class. bodyToBytes serializes that same
 * object, and bodyToString summarizes its sync time and counts. Server errors and other statuses
 * are only logged, leaving the result unread and the body bytes null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.http.collector.SyncFormAndFormCategoryResult;

public class SyncFormAndFormCategoryResponse extends HttpResponse
{
	private static final String LOG_TAG = "SyncFormAndFormCategoryResponse";

	/**
	 * Set only by readBodyContent under STATUS_OK, and read by bodyToBytes and bodyToString under
	 * the same status.
	 */
	private SyncFormAndFormCategoryResult mResult;

    /**
     * Typed as Object, so callers cast it to SyncFormAndFormCategoryResult.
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
            sb.append("LastSyncTime=");
            sb.append(mResult.getLastSyncTime());
            sb.append("|Forms=");
            // With 3 forms and 2 categories the text after the sync time reads
            // |Forms=3Categories=2.
            sb.append(mResult.getForms().size());
            sb.append("Categories=");
            sb.append(mResult.getFormCategories().size());
        }     
        return sb.toString();
    }

	@Override
	protected void readBodyContent(ITransactionStream aStream)
	{
    	switch(getResponseStatus())
    	{
	        case STATUS_OK: // Successful
                // A new result on each read, so a second read replaces the earlier one rather than
                // merging into it.
                mResult = new SyncFormAndFormCategoryResult();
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
