package com.dorderix.messaging.contract.trip.entity;

import com.dorderix.utility.datetime.DTDateTime;

import java.io.Serializable;
import java.util.List;

/**
 * Trip holding ordered stops; sorted by compareTo, serializable.
 */
public interface ITripDetail extends Serializable, Comparable<ITripDetail>
{
	/**
	 * Zero means no valid SID is assigned.
	 */
	long INVALID_TRIP_SID = 0;
	
	String TRIP_NAME_MIDDLE_DOT = ".";
	
	// All the possible route group types
	public static final int ROUTE_GROUP_TYPE_UNKNOWN = 0;
	public static final int ROUTE_GROUP_TYPE_CURRENT = 1;
	public static final int ROUTE_GROUP_TYPE_FUTURE = 2;
	public static final int ROUTE_GROUP_TYPE_COMPLETE = 3;
	
	/** Driver's id. */
	String getDriverId();
	void setDriverId(String driverId);
	
	/** The actual driver sid which created by host. */
   	long getDriverSID();
   	void setDriverSID(long driverSID);

	/** The unique id for the trip. */
	long getSID();
   	void setSID(long sid);
	
	/** The actual trip sid which created by host. */
	long getActualSID();
	void setActualSID(long actualTripSID);
	
	/** Start time of th trip. */
	DTDateTime getStartTime();
	void setStartTime(DTDateTime startTime);
	
	/** End time of th trip. */
	DTDateTime getEndTime();
	void setEndTime(DTDateTime endTime);
	
	/** Last modified time. */
	DTDateTime getLastModifiedTime();
	void setLastModifiedTime(DTDateTime lastModifiedTime);
	
    /** Time when last trip status is reported */
    DTDateTime getLastTripStatusTime();
    void setLastTripStatusTime(DTDateTime tripStatusTime);
	
	/** Current trip status. */
	byte getStatus();
	void setStatus(byte tripStatus);
	
	/** All trip stops. */
	int getStopsCount();
	List<IStopDetail> getStops();
	void setStops(List<IStopDetail> stops);
	/**
	 * Index in 0 to getStopsCount minus one.
	 */
	IStopDetail getStopDetail(int index);
	
	/** The Vehicle's system id. */
	long getVehicleSID();
	void setVehicleSID(long vehicleSID);

	/** The Vehicle's id */
	String getVehicleID();
	void setVehicleID(String vehicleID);

    /** The Driver's name */
    String getDriverName();
    void setDriverName(String driverName);

	/** Generate a comma separated string representing all form numbers. */
	String getFormNumbers();
	
	/** The trip's id */
	String getID();
	
	/** The trip's id. */
	String getTripID();
	void setTripID(String tripID);

	/** Routes to be completed*/
	String getRouteID();
	void setRouteID(String routeID);

	/** Cargo option of the trip. */
	void setCargoOption(byte cargoOption);
	byte getCargoOption();
	
	boolean isActive();
	boolean isInProgress();
	boolean isCompleted();

	boolean isPlannedTrip();

    /**
     * Indicates if all stops have been completed for this trip.
     */
    boolean areAllStopsCompleted();
    /**
     *
     * @return the ids of outbound messages
     */
    List<String> getOutboundMessageIds();

    /**
	 * Gets this trip's actual start time.
	 * 
	 * @return trip's actual scheduled start time.
	 */
	DTDateTime getActualStartTime();
	  /**
     * Sets this trip's actual start time.
     */
    void setActualStartTime(DTDateTime startTime);
	/**
	 * Gets this trip's actual end time.
	 * 
	 * @return trip's actual scheduled end time.
	 */
	DTDateTime getActualEndTime();
	  /**
     * Sets this trip's actual end time.
     */
    void setActualEndTime(DTDateTime endTime);
	
	/**
	 * Add an unplanned stop to the trip;
	 * 
	 * @param unplannedStop
	 *            the unplanned stop to be added
	 */
	void addUnplannedStop(IStopDetail unplannedStop);

	/**
	 * Check if there are any stops in between firstStop and secondStop with
	 * isEn_route_mall=false are all completed.
	 * 
	 * @param firstStop
	 *            the first stop
	 * @param secondStop
	 *            the second stop
	 * @return true if all none-mall stops are completed.
	 */
	boolean areAllNoneMallStopsCompletedBetween(IStopDetail firstStop,
			IStopDetail secondStop);
	
	/** Unplanned uuid of the trip. */
	String getUnplannedUUID();
	void setUnplannedUUID(String unplannedUUID);
	
	/**
	 * Searches this trip's stops; getActivityByUUID and getActivityBySID search activities of all
	 * stops.
	 */
	IStopDetail getStopByUUID(String uuid);

	IActivityDetail getActivityByUUID(String uuid);

	IActivityDetail getActivityBySID(long sid);
	  /**
     * Trip group in route summary screen
     * 
     * @return the groupType
     */
    public int getGroupType();

    /**
     * Trip group in route summary screen.
     * 
     * @param groupType
     *            the groupType to set
     */
    public void setGroupType(int groupType);
	
	/**
	 *  String representation of this object.
	 */
	@Override
	String toString();

	/**
	 * Compare two trips.
	 */
	@Override
	int compareTo(ITripDetail other);

    /**
     * The time when user perform action such as ACCEPT, REJECT, DONTRUSETRIP, accepts the trip
     */
    DTDateTime getTripAcceptedTime();
    
    /**
     * The time when user perform action such as ACCEPT, REJECT, DONTRUSETRIP, accepts the trip
     */
    void setTripAcceptedTime(DTDateTime tripAcceptedTime);
}
