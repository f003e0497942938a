package com.dorderix.messaging.contract.trip.entity;

import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Trip stop that adds host ids, site, owning trip and activities to IStop.
 */
public interface IStopDetail extends IStop
{
	/**
	 * Zero means no valid SID is assigned.
	 */
	long INVALID_STOP_SID = 0;
	
	/** The unique id for the stop. */
	long getSID();
	void setSID(long sid);

	/** The actual stop sid which created by host. */
	long getActualSID();
	void setActualSID(long actualStopSID);

	/**
	 * getSite is the site as planned; getActualSite is set only when the stop links to a site.
	 */
	ISite getSite();
	void setSite(ISite site);
	
	/** The current stop status. */
	byte getStatus();
	void setStatus(byte stopStatus);
	
	/** Notes relevant to the stop. */
	String getNote();
	void setNote(String note);
	
	/** Arrival time at the stop. */
	DTDateTime getArrivalTime();
	void setArrivalTime(DTDateTime arrivalTime);
	
	/** Departure time at the stop. */
	DTDateTime getDepartureTime();
	void setDepartureTime(DTDateTime departureTime);
	
	/** Last modified time of the stop. */
	DTDateTime getLastModifiedTime();
	void setLastModifiedTime(DTDateTime lastModifiedTime);
	
	/** Name of the stop. */
	void setName(String name);
	
	/** Order in the trip. */
	void setSequence(int sequence);
	
	/** Site id. */
	String getSiteID();

	/** Site name. */
	String getSiteName();

	/** The Vehicle's system id. */
	long getVehicleSID();
	void setVehicleSID(long vehicleSID);

	/** The Vehicle's id */
	String getVehicleID();
	void setVehicleID(String vehicleID);

	/** The Driver's system id. */
	long getDriverSID();
	void setDriverSID(long driverSID);

	/** The Driver's id */
	String getDriverId();
	void setDriverId(String driverId);
	
	/** The Driver's name */
	String getDriverName();
	void setDriverName(String driverName);

	/** All activities belong to the stop. */
	int getActivitiesCount();
	List<IActivityDetail> getActivities();
	void setActivities(List<IActivityDetail> activities);
	IActivityDetail getActivityDetail(int index);
	
	/** Get pointer to trip object. */
	ITripDetail getTrip();
	/**
	 * Back link to the owning trip; keep it consistent with the trip's stop list.
	 */
	void setTrip(ITripDetail aTrip);
	
	/** Generate a comma separated long string representing all form numbers active for this stop. */
	String getFormNumbers();
	
	/** The addresses of the stop. */
	String getAddress();
	/** The city of the stop. */
	String getCity();
	/** The state of the stop. */
	String getState();
	/** The zip code of the stop. */
	String getZipCode();
	/** The telephone of the stop. */
	String getTelephone();
	/** Generate a telephone of the stop. */
	String getFormattedTelephone();

	
	/** Get actual site if stop linked to a site */
	ISite getActualSite();
	void setActualSite(ISite actualSite);
	
	void addActivity(IActivityDetail activity);
	
	/** Is last domicile stop in current host trip session. */
	boolean isLastDomicileStop();
	
	/** 
	 * Copy from another stop.
	 * @param tripStop
	 */
	void copyFrom(IStopDetail tripStop);

	/** Copy properties from a new host stop, but we should keep properities which host doesn't have.
	 * @param newInprogressStop
	 */
	void updateInProgressStop(IStopDetail newInprogressStop);

	void setIsPlannedStop(boolean isPlannedStop);

	IActivityDetail getActivityBySID(long sid);

	/**
	 * The flag says whether the id is a SID (planned activity) rather than a UUID.
	 */
	IActivityDetail getActivityById(String id, boolean isSID);

	IActivityDetail getActivityByUUID(String uuid);

	/**
	 * if the stop's trip is inprogress.
	 */
	boolean isHostTripInprogress();
	
	List<String> getOutboundMessageIds();

}
