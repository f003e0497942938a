/*
 * Defines the byte codes for the kinds of stop activity and turns a code into its localized name
 * from the app's string resources. The codes are not contiguous. typeToString returns an empty
 * string for any code it does not list, such as 4 or 7, so callers get no label rather than an
 * error.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

public class ActivityType {
	public static final byte HOOK     = 2;
	
	public static final byte DROP     = 3;
	
	public static final byte DELIVERY = 5;

	public static final byte PICKUP   = 6;

	public static final byte BACKHAUL = 8;
	
	public static final byte BEGIN    = 9;
	
	public static final byte END      = 10;
	
	public static final byte BREAK    = 11;

	
	/**
	 * Each listed code reads its own string resource through IgnitionApp's context.
	 * ActivityDetail.toString uses this for its type label.
	 */
	public static String typeToString(byte type) {
		String activityTypeStr = "";
		switch (type) {
			case DELIVERY:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_delivery);
				break;
			case BEGIN:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_begin);
				break;
			case BREAK:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_break);
				break;
			case BACKHAUL:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_backhaul);
				break;
			case END:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_end);
				break;
			case DROP:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_drop);
				break;
			case HOOK:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_hook);
				break;
			case PICKUP:
				activityTypeStr =  IgnitionApp.getContext().getString(R.string.trip_stop_activity_type_pickup);
				break;
		}
		return activityTypeStr;
	}
}
