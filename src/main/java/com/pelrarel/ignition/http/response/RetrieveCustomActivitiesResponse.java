/*
 * Holds the list of custom activities carried by a reply. On STATUS_OK, readBodyContent decodes
 * the list from the stream and bodyToBytes re-encodes it with the same IgnitionSerializeType.Class
 * layout. Server-error and other statuses are only logged, and bodyToBytes returns null for them.
 * The list starts empty, so the getters and bodyToString see null only if the setter or the stream
 * supplies one.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;

import java.util.ArrayList;
import java.util.List;

public class RetrieveCustomActivitiesResponse extends HttpResponse
{
    private static final String LOG_TAG = "RetrieveCustomActivityResponse";

    /**
     * Custom activities read from the response.
     */
    private List<CustomActivity> mCustomActivities = new ArrayList<CustomActivity>();    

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
     * True only for STATUS_OK; server errors and every other status give false.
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
                // A new stream is resolved from the container on each call, so repeated
                // serialization never appends to an earlier buffer.
                ITransactionStream transactionStream = 
                    Container.getInstance().resolve(ITransactionStream.class, true);
                // This uses the same serialize type as readList in readBodyContent, so the encoded
                // bytes decode back into the same list.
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
            // Only the count is logged, not the entries.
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
                // The decoded list replaces the initial empty list; on other statuses the previous
                // list is kept.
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
