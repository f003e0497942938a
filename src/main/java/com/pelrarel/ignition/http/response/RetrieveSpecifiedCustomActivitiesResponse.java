package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;

import java.util.List;

/**
 * Holds the custom activities returned for a specified request. On STATUS_OK, readBodyContent
 * decodes the list and bodyToBytes re-encodes it with the IgnitionSerializeType.Class layout.
 * Server-error and other statuses are logged, and bodyToBytes returns null for them. Unlike a
 * default-initialised list, the field starts null, so it has to be filled before it is used.
 */
public class RetrieveSpecifiedCustomActivitiesResponse extends HttpResponse
{
    private static final String LOG_TAG = "RetrieveSpecifiedCustomActivityResponse";

    /**
     * Null until readBodyContent sees STATUS_OK or the setter runs. bodyToString and bodyToBytes
     * use it on STATUS_OK, so it must be set by then.
     */
    private List<CustomActivity> mCustomActivities;

    public List<CustomActivity> getCustomActivities()
    {
    	return mCustomActivities;
    }

    public void setCustomActivities(
    		List<CustomActivity> customActivities)
    {
    	mCustomActivities = customActivities;
    }
    
    /**
     * True only for STATUS_OK.
     */
    public boolean isSuccess() 
    {
        return (getResponseStatus() == STATUS_OK);
    }

    @Override
    protected byte[] bodyToBytes()
    {
        switch (getResponseStatus())
        {
            case    STATUS_OK:
                // A new stream is resolved for each call, so the output holds only this list.
                ITransactionStream transactionStream = 
                    Container.getInstance().resolve(ITransactionStream.class, true);
                // The serialize type matches the one in readBodyContent, so the bytes decode back
                // into the same list.
                transactionStream.appendList(mCustomActivities, IgnitionSerializeType.Class);
                return transactionStream.toByteArray();
            case STATUS_SERVER_ERROR:
                Logger.get().v( LOG_TAG,
                    "Server-side error, please try later.");
                break;
            default:
                Logger.get().v( LOG_TAG,
                    "Unconfirmed status. [ status=" + getResponseStatus() + "]");
                break;
        }

        // This is reached for every status other than STATUS_OK, after the status has been logged.
        return null;
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder builder = new StringBuilder();
        if (getResponseStatus() == STATUS_OK)
        {
            builder.append("mCustomActivities=");
            // On STATUS_OK this dereferences the list, so a null field throws here.
            builder.append(mCustomActivities.size());
        }

        return builder.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream)
    {
        switch (getResponseStatus())
        {
            case    STATUS_OK:
            	// On other statuses the field keeps its previous value, which is null unless it
            	// was set.
            	mCustomActivities = transactionStream.readList(IgnitionSerializeType.Class, CustomActivity.class);
                break;
            case STATUS_SERVER_ERROR:
                Logger.get().v( LOG_TAG,
                    "Server-side error, please try later.");
                break;
            default:
                Logger.get().v( LOG_TAG,
                    "Unconfirmed status. [ status=" + getResponseStatus() + "]");
                break;
        }
    }

}
