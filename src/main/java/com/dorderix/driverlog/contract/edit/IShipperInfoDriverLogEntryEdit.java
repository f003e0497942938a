/*
 * Edit contract for a shipper information entry: driver, timestamp, integer shipping type,
 * commodity and manifest text. Unlike duty status edits, it has no record sequence step.
 */
package com.dorderix.driverlog.contract.edit;

import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.utility.datetime.DTDateTime;

public interface IShipperInfoDriverLogEntryEdit extends IDriverLogEntryEdit {
    void setDriverId(String driverId);
    void setTimestamp(DTDateTime timestampInSystemTime);
    void setShippingType(int shippingType);
    void setCommodity(String commodity);
    void setShippingInfoOrManifest(String shippingInfoOrManifest);
}
