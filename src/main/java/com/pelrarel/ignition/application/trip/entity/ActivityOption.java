package com.pelrarel.ignition.application.trip.entity;

/**
 * Values are compared against getActivityOption of a custom activity.
 */
public class ActivityOption {

	/**
	 * Driver who store equipment related
	 */	
	public static final short EQUIPMENT = 1;
	
	/**
	 * Driver who store shipment related
	 */
	public static final short CARGO = 2;
	
	/**
	 * Driver neither store equipment nor shipment related information
	 */
	public static final short OTHER = 3;
}
