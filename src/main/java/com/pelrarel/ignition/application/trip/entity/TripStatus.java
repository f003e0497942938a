/*
 * Defines the byte codes used for a trip's status and maps each code to a localized label taken
 * from the application's string resources. TripDetail stores these codes in its status field,
 * groups trips by them and prints their labels.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

public class TripStatus
{
	public static final byte UN_ASSIGN = 1;
	public static final byte QUEUED = 2;
	public static final byte IN_PROGRESS = 3;
	public static final byte REJECTED = 4;
	public static final byte SUSPEND = 5;
	public static final byte COMPLETED = 6;
	public static final byte ASSIGNED = 8;
	public static final byte SUSPENDED_TO_ASSIGNED = 9;

	/**
	 * Reads the label from IgnitionApp's context on each call, so the text follows the current
	 * locale's resources.
	 */
	public static String statusToString(byte status)
	{
		String strTripStatus;
		switch (status)
		{
			case TripStatus.UN_ASSIGN:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_unassigned);
				break;
			case TripStatus.QUEUED:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_queued);
				break;
			case TripStatus.IN_PROGRESS:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_inprogress);
				break;
			case TripStatus.REJECTED:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_rejected);
				break;
			case TripStatus.SUSPEND:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_suspend);
				break;
			case TripStatus.COMPLETED:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_completed);
				break;
			case TripStatus.ASSIGNED:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_assigned);
				break;
			case TripStatus.SUSPENDED_TO_ASSIGNED:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_suspended_to_assigned);
				break;
			// Any code not listed above, such as 0, is shown with the unassigned label.
			default:
				strTripStatus = IgnitionApp.getContext().getString(
						R.string.trip_route_status_unassigned);
				break;
		}
		return strTripStatus;
	}
}
