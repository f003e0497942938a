/*
 * Describes a trip stop as the messaging code sees it: location, arrival and departure geofences
 * as a radius in meters or a polygon, an integer status with predicates over it, planned and
 * actual times, manual-trigger flags, arrival and departure notifications, and the text and click
 * handling of a stop widget. Stops are serializable and comparable to each other, so lists of them
 * can be sorted.
 */
package com.dorderix.messaging.contract.trip.common;

import android.content.Context;

import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.messaging.contract.schedule.IStopPolygon;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;

import java.io.Serializable;

public interface IStop extends Serializable, Comparable<IStop>
{
	/** Invalid sequence number */
	int NO_SEQUENCE = -1;

	DTDateTime getActualArrivalTime();
	void setActualArrivalTime(DTDateTime date);
	
	DTDateTime getActualDepartureTime();
	void setActualDepartureTime(DTDateTime date);
	
	float getLatitude();
	float getLongitude();

	DTDateTime getPlanDateTimeForSort();
	GpsLocation getStopGeoLocation();
	
	/**
	 * The status codes named in the predicate comments below are the STATUS_ constants declared in
	 * IScheduleStop.
	 */
	int getStopStatus();
	void setStopStatus(int stopStatus);
	
	/** Order in the trip. */
	int getStopSequence();
	
	int getStopType();

	boolean isCancelPending();	//STATUS_CANCEL_PENDING
	boolean isInProgress();		//STATUS_ARRIVAL or STATUS_DETENTION or STATUS_DEPARTURE
	boolean isComplete();		//STATUS_COMPLETE
	boolean isNotStart();		//STATUS_NOT_START
	boolean isActive();			//Neither isComplete nor isNotStart
	boolean isPlannedStop();

	/** Return the stop's linked stop uuid */
	String getStopId();

	String getStopName();

	/**
	 * Arrival and departure each have both a radius getter and a polygon getter, and this
	 * interface does not fix which of the two applies.
	 */
	double getArrivalRadiusMeters();
	
	IStopPolygon getArrivalPolygon();
	
	double getDepartureRadiusMeters();
	
	IStopPolygon getDeparturePolygon();
	
	/**
	 * The geofence unit and geocode types come back as strings here, whereas ISite stores the same
	 * settings as bytes.
	 */
	String getStopGeoFenceUM();
	String getStopArrivalGeoCodeType();
	String getStopDepartureGeoCodeType();
	
	boolean isArrivalMatchedWithOP();
	void setArrivalMatchedWithOP(boolean arrivalMatchedWithOP);
	
	boolean isDepartureMatchedWithOP();
	void setDepartureMatchedWithOP(boolean departureMatchedWithOP);
	
	String getManualSiteID();
	void setManualSiteID(String value);
	
	INotification createArrivalNotification(SerializableFeedback feedback);
	INotification createDepartureNotification(SerializableFeedback feedback);
	
	void triggerArrival();
	void triggerDeparture();
	
	void triggerDetention();
	
	boolean isManualArrived();
	boolean isManualDeparted();
	
	void setIsManualArrived(boolean isManualArrived);
	void setIsManualDeparted(boolean isManualDeparted);
	
	boolean isStopLocationValid();
	
	DTDateTime getStopLocalDateTimeByConfig();
	
	DTDateTime getLastStopStatusTime();
	void setLastStopStatusTime(DTDateTime date);
	
	String getUnplannedUUID();
	void setUnplannedUUID(String unplannedUUID);
	
	int getDetentionFrequency();
	
    /**
     * @return Returns the Widget title
     */
	String getWidgetTitle();

    /**
     * @return Returns the Widget content
     */
	String getWidgetContent();

    /**
     * @return Returns the Widget time
     */
	String getWidgetTime();

    /**
     * Handles a click on the stop widget.
     * @param context - Application context
     */
	void onStopWidgetClick(Context context);

}
