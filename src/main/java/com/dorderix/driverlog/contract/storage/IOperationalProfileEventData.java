/*
 * Operational profile event payload with a non-null timestamp, the getSid value, a segment type
 * byte, two route stop matching flags and an unannotated GPS time.
 */
package com.dorderix.driverlog.contract.storage;

import androidx.annotation.NonNull;

import com.dorderix.utility.datetime.DTDateTime;

public interface IOperationalProfileEventData extends IEventData {

    @NonNull DTDateTime getTimeStamp();

    long getSid();

    byte getCurrentSegmentType();

    boolean isUsedToMatchRouteStopArrival();

    boolean isUsedToMatchRouteStopDeparture();

    DTDateTime getGpsDateTime();
}
