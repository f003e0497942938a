/*
 * Driver-log entry contract whose commodity and shipping info can be set, with the shipping type
 * read-only as an int.
 */
package com.dorderix.driverlog.contract;

public interface IShipperInfoDriverLogEntry extends IDriverLogEntry{

    public String getCommodity();

    public int getShippingType();

    public String getShippingInfoOrManifest();

    void setCommodity(String commodity);

    void setShippingInfoOrManifest(String shippingInfoOrManifest);

}
