/*
 * Carries a server reply holding a list of RoutePlanSIDActualSID pairs. readBodyContent fills the
 * list from the transaction stream as a class-typed list. bodyToBytes writes the same list back
 * through a stream resolved from the container, and bodyToString renders it for logs. Both output
 * methods read the list that readBodyContent set, so they rely on it having run first.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.trip.entity.RoutePlanSIDActualSID;

import java.util.List;

public class UpdateRoutesStatusResponse extends HttpResponse
{
    //==============================================================================================
    //Variables
    //==============================================================================================

    /**
     * A list of RoutePlanSIDActualSID
     */
    private List<RoutePlanSIDActualSID> mRoutePlanSIDActualSIDList;

    //==============================================================================================
    //Functions implemented by derived classes
    //==============================================================================================

    @Override
    protected byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        // Written with IgnitionSerializeType.Class, the same type readBodyContent reads with, so
        // the bytes match what it expects.
        stream.appendList(mRoutePlanSIDActualSIDList, IgnitionSerializeType.Class);
        return stream.toByteArray();
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder sb = new StringBuilder("TripActualSIDList={");
        for(int i = 0; i < mRoutePlanSIDActualSIDList.size(); i++)
        {
            // Each pair becomes planSID,actualSID; so pairs (1,10) and (2,20) give
            // TripActualSIDList={1,10;2,20;} with a trailing semicolon.
            sb.append(mRoutePlanSIDActualSIDList.get(i).getPlanSID() + "," + mRoutePlanSIDActualSIDList.get(i).getActualSID() + ";");
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        //A List<RoutePlanSIDActualSID> is expected
        mRoutePlanSIDActualSIDList = stream.readList(IgnitionSerializeType.Class, RoutePlanSIDActualSID.class);
    }

    public List<RoutePlanSIDActualSID> getRoutesPlanSIDActualSID()
    {
        return mRoutePlanSIDActualSIDList;
    }
}
