package com.dorderix.driverlog.contract.assist;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * ELD Driver History data that contains basic driver settings for a specified date.
 *
 */
public interface IDriverHistory {

    /**
     * Gets the history date.
     *
     * @return driver history date
     */
    DTDateTime getHistoryDate();

    /**
     * Gets the time zone.
     *
     * @return driver history time zone
     */
    Integer getTimeZone();

    /**
     * Gets the abbreviated time zone (e.g. CST).
     *
     * @return abbreviated time zone
     */
    String getTimeZoneAbbr();

    /**
     * Gets the history start of day.
     *
     * @return driver history start of day
     */
    Integer getStartOfDay();

    /**
     * Gets whether the driver history is an exempt status.
     *
     * @return driver history exempt status
     */
    Boolean getExemptStatus();

    /**
     * Gets the driver history exempt status host value.
     *
     * @return driver history exempt status host
     */
    Integer getExemptStatusHost();

    /**
     * Gets the driver's carrier ID.
     *
     * @return driver history carrier ID
     */
    String getCarrier();

    /**
     * Gets the driver's fleet ID.
     *
     * @return driver history fleet ID
     */
    String getFleet();

    /**
     * Gets the driver's fleet address.
     *
     * @return driver history fleet address
     */
    String getFleetAddress();

    /**
     * Gets the US DOT number.
     *
     * @return driver history USDOT number
     */
    String getUsDotNumber();

    /**
     * Gets the driver's carrier address.
     *
     * @return driver history carrier address
     */
    String getCarrierAddress();
}
