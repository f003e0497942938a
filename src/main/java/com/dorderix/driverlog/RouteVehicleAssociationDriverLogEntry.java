/*
 * Records a driver-log entry of event type 94 that holds a list of route actual SIDs. The body is
 * the state code int followed by the SID list as Long values. Local and host bodies are read back
 * with the same method.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IRouteVehicleAssociationDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class RouteVehicleAssociationDriverLogEntry extends DriverLogEntry implements
        IRouteVehicleAssociationDriverLogEntry
{
    private List<Long> mRouteActualSids;

    public RouteVehicleAssociationDriverLogEntry()
    {
        super();

        setEventType(94);
    }

    public RouteVehicleAssociationDriverLogEntry(DTDateTime eventTime, String driverId, List<Long> routeActualSids)
    {
        super(eventTime, driverId);

        // The list is stored by reference and getRouteActualSids returns the same object.
        mRouteActualSids = routeActualSids;

        setEventType(94);
    }

    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        // The state code comes before the list, and bodyFromLocalBytes reads them in that order.
        stream.appendInt(getStateCode());
        stream.appendList(mRouteActualSids, IgnitionSerializeType.Long);

        return stream.toByteArray();
    }

    /**
     * Restore the log data from the specified local input stream.
     *
     * @param stream The local object data stream.
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        setStateCode(stream.readInt());

        //noinspection unchecked
        mRouteActualSids = stream.readList(IgnitionSerializeType.Long, Long.class);
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        bodyFromLocalBytes(stream);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(super.toString());
        StringUtils.appendParameter(sb, "mStateCode", getStateCode());

        // A null list prints as "[]". Each id is followed by a comma, so [4, 5] prints as
        // "[4,5,]".
        sb.append(";mRouteActualSID=[");
        if (mRouteActualSids != null)
        {
            for (Long l : mRouteActualSids)
            {
                sb.append(l + ",");
            }
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public List<Long> getRouteActualSids()
    {
        return mRouteActualSids;
    }
}
