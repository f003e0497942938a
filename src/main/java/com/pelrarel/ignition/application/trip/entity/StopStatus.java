/*
 * Defines byte codes 1 to 3 for a stop's progress and turns a code into a label; the default byte
 * value 0 has no constant.
 */
package com.pelrarel.ignition.application.trip.entity;

public class StopStatus {
	public static final byte NOT_START  = 1;
	public static final byte IN_PROGRESS = 2;
	public static final byte COMPLETE = 3;
	
	// Unknown status values are reported as "Not_start".
	public static String statusToString(byte stopStatus) {
		switch (stopStatus) {
		case IN_PROGRESS: return "In_progress";
		case COMPLETE: return "Complete";
		case NOT_START: return "Not_start";
		default: return "Not_start";
		}
	}
}
