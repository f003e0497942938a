/*
 * Subclasses load stops, fire the arrival, departure, detention, completion and pending-cancel
 * events, and report unfinished or unstarted stops. The two helpers here read the odometer and
 * fuel totals from the AVL data kept in IgnitionGlobals, and both fall back to 0 when no reading
 * exists.
 */
package com.pelrarel.ignition.application.trip.common;

import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.IgnitionGlobals;

import java.util.List;

/**
 * Abstract manager base class for dispatched and documented stops
 */
public abstract class BaseStopManager {

	public abstract List<?> getAllStopsFromDB(boolean needReset);
	
	public abstract void triggerArrival(IStop stop);
	
	public abstract void triggerDeparture(IStop stop);
	
	public abstract void triggerDetention(IStop stop);
	
	public abstract void triggerComplete(IStop stop);
	
	public abstract void triggerPendingCancel(IStop stop);
	
	public abstract void onDestroy();
	
	public abstract List<IStop> getNotCompletedStops();
	
	public abstract boolean haveNotStartedStop();
		
	
	/**
	 * Uses only the most recent AVL snapshot, with no fallback; with no snapshot the reading is 0.
	 */
	protected float getOdometer() {
		AvlData recentAvlData = IgnitionGlobals.getRecentAVLData();
		float odometer = 0;
		if (recentAvlData != null) {
			odometer = recentAvlData.getOdometer();
		}
		return odometer;
	}

	/**
	 * Returns 0 only when neither snapshot exists or both report 0. A recent value of 12.5 is
	 * returned without consulting the last snapshot.
	 */
	protected float getTotalFuelUsed() {
		AvlData recentAvlData = IgnitionGlobals.getRecentAVLData();
		float fuelUsed = 0;
		if (recentAvlData != null) {
			fuelUsed = recentAvlData.getTotalFuelUsed();

		} 
		
		// Fall back to the last AVL data when the recent one has no fuel value
		if (fuelUsed == 0) {
			recentAvlData = IgnitionGlobals.getLastAvlData();
			if (recentAvlData != null) {
				fuelUsed = recentAvlData.getTotalFuelUsed();
			}
		}
		return fuelUsed;
	}
	

}
