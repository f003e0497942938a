/*
 * Registers on a caller's GsonBuilder the DTDateTime adapter plus the duty status, remark and
 * shipper info entry adapters, each entry adapter built with the same driver id. Because
 * registerTypeAdapter matches the exact declared type, these adapters apply where JSON is read
 * into those interfaces, not into their implementations.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.GsonBuilder;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.gson.IMobileAuditGson;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gson.DTDateTimeJsonAdapter;

public class MobileAuditGson implements IMobileAuditGson
{
    @Override
    public void addAdapters(GsonBuilder builder, String driverId)
    {
        builder.registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter())
               .registerTypeAdapter(IDutyStatusDriverLogEntry.class, new DutyStatusJsonAdapter(driverId))
               .registerTypeAdapter(IRemarkDriverLogEntry.class, new RemarkJsonAdapter(driverId))
               .registerTypeAdapter(IShipperInfoDriverLogEntry.class, new ShipperInfoJsonAdapter(driverId));
    }
}
