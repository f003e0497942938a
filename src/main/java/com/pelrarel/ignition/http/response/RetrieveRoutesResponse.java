/*
 * Holds trip details returned as routes. On STATUS_OK, readBodyContent decodes a list of
 * TripDetail and copies it into a list typed by the ITripDetail interface. bodyToBytes writes that
 * list back whatever the status is, so a non-OK reply encodes the initial empty list.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.trip.entity.TripDetail;

import java.util.ArrayList;
import java.util.List;

public class RetrieveRoutesResponse extends HttpResponse
{
    /**
     * Routes read from the response.
     */
    private List<ITripDetail> mRoutes = new ArrayList<ITripDetail>();

    @Override
    protected byte[] bodyToBytes()
    {
        ITransactionStream ts = Container.getInstance().resolve(ITransactionStream.class, true);
        ts.appendList(mRoutes, IgnitionSerializeType.Class);
        return ts.toByteArray();
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder ret = new StringBuilder("mRoutes = {");
        // A null list and an empty list both print as "mRoutes = {null}", and entries are joined
        // with no separator.
        if (mRoutes != null && mRoutes.size() > 0)
        {
            for (int i = 0; i < mRoutes.size(); i++)
            {
                ret.append(mRoutes.get(i).toString());
            }
        }
        else
        {
            ret.append("null");
        }
        ret.append("}");

        return ret.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream)
    {
        if(getResponseStatus() == STATUS_OK)
        {
            List<TripDetail> routes = transactionStream.readList(IgnitionSerializeType.Class, TripDetail.class);
            // The copy is needed because a List<TripDetail> cannot be assigned to a
            // List<ITripDetail>; the new list also discards any routes set earlier.
            mRoutes = new ArrayList<ITripDetail>();
            for (TripDetail r: routes) 
            {
                mRoutes.add(r);
            }
        }
    }

    public List<ITripDetail> getRoutes()
    {
        return mRoutes;
    }

    public void setRoutes(List<ITripDetail> routes)
    {
        mRoutes = routes;
    }
}
