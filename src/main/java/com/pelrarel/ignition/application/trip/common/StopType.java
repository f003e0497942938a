package com.pelrarel.ignition.application.trip.common;

/**
 * Common type variable for dispatched and documented stops
 */
public final class StopType {
	
	/**
	 * Default for a stop whose kind is not known; the name is spelled as it stands and is
	 * referenced by that spelling.
	 */
	public static final int UNKOWN_STOP = 0;
	
	public static final int SCHEDULE_STOP = 1;
	
	public static final int TRIP_STOP = 2;

}
