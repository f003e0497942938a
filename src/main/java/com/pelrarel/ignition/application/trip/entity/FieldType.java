/*
 * Maps the byte field-type codes 1 to 7 to localized display labels, read from string resources
 * through the application context.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

public class FieldType {
	public final static byte UNITS = 1;
	public final static byte WEIGHT = 2;
	public final static byte DURATION = 3;
	public final static byte NOTE = 4;
	public final static byte ID = 5;
	public final static byte CARGOUNITTYPE = 6;
	public final static byte PRODUCTCODE = 7;


	/**
	 * Each call fetches the label through IgnitionApp.getContext(), so the application context
	 * must be available. For example, type 2 returns the weight label in the current locale.
	 */
	public static String typeToString(byte type){
		switch(type){
		case UNITS:
			return IgnitionApp.getContext().getString(R.string.trip_activity_field_type_units);
		case WEIGHT:
			return IgnitionApp.getContext().getString(R.string.trip_activity_field_type_weight);
		case DURATION:
			return IgnitionApp.getContext().getString(R.string.trip_activity_field_type_duration);
		case NOTE:
			return IgnitionApp.getContext().getString(R.string.trip_activity_field_type_note);
		case ID:
			return IgnitionApp.getContext().getString(R.string.trip_activity_field_type_id);
		case CARGOUNITTYPE:
			return IgnitionApp.getContext().getString(R.string.trip_activity_field_type_cargo_unit);
		case PRODUCTCODE:
			return IgnitionApp.getContext().getString(R.string.trip_activity_field_type_product_code);
		// Codes outside 1 to 7, such as 0 or 8, give an empty string rather than null.
		default:
			return "";
		}
	}
}
