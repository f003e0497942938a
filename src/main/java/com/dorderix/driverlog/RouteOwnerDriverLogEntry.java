/*
 * Records a driver-log entry of event type 92 that links a driver to two lists of ids: route SIDs
 * and unplanned trip actual SIDs. The body is written as the state code int followed by both lists
 * of Long values. Local and host bodies are read back with the same method. toString prints each
 * list as ids followed by commas.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IRouteOwnerDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class RouteOwnerDriverLogEntry extends DriverLogEntry implements IRouteOwnerDriverLogEntry
{
    /**
     * Both lists are stored as passed in and are not copied. The getters return those same list
     * objects, so changes made by a caller show up in this entry.
     */
    private List<Long> mRouteSids;
    private List<Long> mUnplannedTripActualSids;

    public RouteOwnerDriverLogEntry()
    {
        super();

        setEventType(92);
    }

    public RouteOwnerDriverLogEntry(DTDateTime eventTime, String driverId, List<Long> routeSids, List<Long> unplannedTripActualSids)
    {
        super(eventTime, driverId);

        mRouteSids = routeSids;
        mUnplannedTripActualSids = unplannedTripActualSids;

        setEventType(92);
    }

    @Override
    public List<Long> getRouteSids()
    {
        return mRouteSids;
    }

    @Override
    public List<Long> getUnplannedTripActualSids()
    {
        return mUnplannedTripActualSids;
    }

    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        // The body order is state code, route list, then unplanned list, and bodyFromLocalBytes
        // reads it in the same order. Reordering either side would put the ids into the wrong
        // list.
        stream.appendInt(getStateCode());

        stream.appendList(mRouteSids, IgnitionSerializeType.Long);
        stream.appendList(mUnplannedTripActualSids, IgnitionSerializeType.Long);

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
        mRouteSids = stream.readList(IgnitionSerializeType.Long, Long.class);
        //noinspection unchecked
        mUnplannedTripActualSids = stream.readList(IgnitionSerializeType.Long, Long.class);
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

        // Each id is followed by a comma, so [7, 9] prints as "7,9,". A null or empty list prints
        // as an empty string.
        String routeSIDs = "";
        if (mRouteSids != null && mRouteSids.size() > 0)
        {
            for (Long l : mRouteSids)
            {
                routeSIDs += l + ",";
            }
        }

        String unplannedTripActualSIDs = "";
        if (mUnplannedTripActualSids != null && mUnplannedTripActualSids.size() > 0)
        {
            for (Long l : mUnplannedTripActualSids)
            {
                unplannedTripActualSIDs += l + ",";
            }
        }

        StringUtils.appendParameter(sb, "mRouteSids", routeSIDs);
        StringUtils.appendParameter(sb, "mUnplannedTripActualSids", unplannedTripActualSIDs);

        return sb.toString();
    }
}
