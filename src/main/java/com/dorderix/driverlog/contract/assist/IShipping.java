package com.dorderix.driverlog.contract.assist;

import androidx.annotation.IntDef;

import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;

import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * ELD Shipping attribute data.
 *
 */
public interface IShipping {

    /**
     * Manifest shipping information.
     */
    int TYPE_MANIFEST = 1;
    /**
     * Route information.
     */
    int TYPE_ROUTE_NUMBER = 2;
    /**
     * The shipping commodity.
     */
    int TYPE_SHIPPER_COMMODITY = 3;
    /**
     * Any other analog and text information pertaining to the current load.
     */
    int TYPE_LOAD_INFO = 4;

    /**
     * Returns time that the shipping document was created.
     *
     * @return shipping document creation time
     */
    DTDateTime getTime();

    /**
     * Returns the serial number of the shipping attributes.
     *
     * @return serial number
     */
    long getSerialNumber();

    /**
     * Returns the type of the shipping attributes.
     *
     * @return shipping type
     */
    @Type
    byte getType();

    /**
     * Returns the shipper info.
     *
     * @return shipper info
     */
    String getShipperInfo();

    /**
     * Returns the commodity string.
     *
     * @return commodity string
     */
    String getCommodity();

    /**
     * Returns the event ID of the shipping attributes.
     *
     * @return event ID
     */
    long getEventId();

    /**
     * Returns the latitude of the shipping attributes.
     *
     * @return latitude
     */
    float getLatitude();

    /**
     * Returns the longitude of the shipping attributes.
     *
     * @return longitude
     */
    float getLongitude();

    /**
     * The shipping UUID.
     *
     * @return shipping UUID
     */
    String getShippingUuid();

    /**
     * Type codes start at 1; a byte of 0 from getType is not a listed type.
     */
    @IntDef({TYPE_MANIFEST, TYPE_ROUTE_NUMBER, TYPE_SHIPPER_COMMODITY, TYPE_LOAD_INFO})
    @Retention(SOURCE)
    @interface Type {
    }
}
