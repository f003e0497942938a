/*
 * Holds one polygon vertex as a float latitude and longitude. These map to the JSON keys Lat and
 * Lon for Gson and carry Ignition indexes 1 and 2. The no-arg constructor fills both with the
 * GpsLocation invalid markers, so an unset point carries those values rather than 0. Java
 * serialization writes and reads only the two floats, latitude first.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.google.gson.annotations.SerializedName;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.gps.GpsLocation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PolygonPoint implements Serializable, IPolygonPoint{
	private static final long serialVersionUID = 6425590355382477678L;

	@SerializedName("Lat")
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Float, actualType = Float.class)
	private float mLatitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;

	@SerializedName("Lon")
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.Float, actualType = Float.class)
	private float mLongitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;

	/**
	 * Values are stored as given, with no range check on latitude or longitude.
	 */
	public PolygonPoint(float latitude, float longitude){
		mLatitude = latitude;
		mLongitude =longitude;
	}

	public PolygonPoint(){
		this(GpsLocation.GPS_LATITUDE_INVALID_VALUE, GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
	}

	@Override
	public float getLatitude() {
		return mLatitude;
	}

	@Override
	public void setLatitude(float latitude) {
		this.mLatitude = latitude;
	}

	@Override
	public float getLongitude() {
		return mLongitude;
	}

	@Override
	public void setLongitude(float longitude) {
		this.mLongitude = longitude;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{mLatitude=");
		sb.append(mLatitude);
		sb.append(", ");
		sb.append("mLongitude=");
		sb.append(mLongitude);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Only the two floats go to the stream, 8 bytes in all, with latitude first.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.writeFloat(mLatitude);
		out.writeFloat(mLongitude);
	}

	/**
	 * Constructors and field initializers do not run during deserialization, so both values come
	 * only from the stream. They must be read in the order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		mLatitude = in.readFloat();
		mLongitude = in.readFloat();
	}
}
