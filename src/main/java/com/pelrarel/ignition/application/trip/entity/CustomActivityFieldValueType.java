/*
 * Short codes 1 to 4 naming the kinds of value a custom activity field holds.
 */
package com.pelrarel.ignition.application.trip.entity;

public class CustomActivityFieldValueType {
	public final static short STRING = 1;
	public final static short INTEGER = 2;
	public final static short FLOAT = 3;
	public final static short DATETIME = 4;
}
