/*
 * Decodes a reply carrying the date-time and user of a previous inspection response. Both fields
 * are read only when the status is STATUS_OK; on any other status they stay null and the status is
 * written to the verbose log. Neither serializer encodes the body: both return null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;

public class PreviousInspectionResponse extends HttpResponse
{
    private static final String LOG_TAG = "PreviousInspectionResponse";

    // Date and time of the inspection response.
    private DTDateTime mInspectionResponseDate;

    // User who logged the inspection response.
    private String mInspectionResponseDriver;

    @Override
    protected void readBodyContent(ITransactionStream transactionStream)
    {
        if (getResponseStatus() == STATUS_OK)
        {
            // The stream is read in order, so the date must come before the user name; swapping
            // these two reads would assign each value to the wrong field.
            mInspectionResponseDate = transactionStream.readDateTime();
            mInspectionResponseDriver = transactionStream.readString();
        }
        else
        {
            Logger.get().v(LOG_TAG, "Unconfirmed status. [ status=" + getResponseStatus() + "]");
        }
    }

    public DTDateTime getInspectionResponseDate()
    {
        return mInspectionResponseDate;
    }

    public String getInspectionResponseDriver()
    {
        return mInspectionResponseDriver;
    }

    @Override
    protected byte[] bodyToBytes()
    {
        return null;
    }

    @Override
    protected String bodyToString()
    {
        return null;
    }

}
