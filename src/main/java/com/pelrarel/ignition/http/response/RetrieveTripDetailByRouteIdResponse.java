/*
 * Decodes a single TripDetail on STATUS_OK by filling a new instance from the stream. On other
 * statuses the field stays null, and both bodyToBytes and bodyToString return null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.application.trip.entity.TripDetail;

public class RetrieveTripDetailByRouteIdResponse extends HttpResponse
{
    /**
     * Retrieved TripDetail
     */
    private TripDetail mTripDetail;

    public TripDetail getTripDetail()
    {
        return mTripDetail;
    }

    @Override
    protected byte[] bodyToBytes()
    {
        // A null return covers both a non-OK reply and one not yet decoded.
        if (mTripDetail == null)
        {
            return null;
        }
        ITransactionStream ts = Container.getInstance().resolve(ITransactionStream.class, true);
        ts.appendClass(mTripDetail);
        return ts.toByteArray();
    }

    @Override
    protected String bodyToString()
    {
        if (mTripDetail == null)
        {
            return null;
        }

        StringBuilder ret = new StringBuilder("Retrive TripDetail by routeId response details = [");
        ret.append(mTripDetail.toString());
        ret.append("]");

        return ret.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream)
    {
        if(getResponseStatus() == STATUS_OK)
        {
            // A new instance is created for each OK decode and passed to readClass, which reads
            // into the given object, so an earlier result is never reused.
            mTripDetail = new TripDetail();
            transactionStream.readClass(mTripDetail);
        }
    }
}
