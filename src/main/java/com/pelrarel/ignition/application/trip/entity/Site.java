/*
 * Holds one trip site: its name, arrival and departure geofence settings (geocode types, radii,
 * polygon point lists), coordinates, postal and phone details, a type code and an optional id.
 * Plain getters and setters expose each field, and the list getters and setters hand over the
 * stored list objects themselves. Java serialization goes through writeObject and readObject,
 * which write and read the fields in one fixed order. The site id is included only when the
 * version byte is at least 2. setSiteId raises the version to 2 so that an id set in code is
 * carried through serialization, and toString follows the same version rule.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.gps.GpsLocation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Site implements Serializable, ISite {
	/**
	 * Java serialization compares this value with the one in the stream, so changing it makes
	 * previously written Site data fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -527118652172173392L;

    /**
     * Each annotation gives its field a position number and wire type; no field here uses index
     * 17, so the numbering goes from 16 to 18.
     */
    @IgnitionSerializeIndexAnnotation(index=1, type=IgnitionSerializeType.String, actualType=String.class)
	private String mSiteName                          = "";
    @IgnitionSerializeIndexAnnotation(index=2, type=IgnitionSerializeType.Byte, actualType=Byte.class)
	private byte mArrivalGeoCodeType;	 
    @IgnitionSerializeIndexAnnotation(index=3, type=IgnitionSerializeType.Byte, actualType=Byte.class)
	private byte mDepartureGeoCodeType;	 
	@IgnitionSerializeIndexAnnotation(index=4, type=IgnitionSerializeType.Byte, actualType=Byte.class)
	private byte mGeoFenceUM;	
	@IgnitionSerializeIndexAnnotation(index=5, type=IgnitionSerializeType.Float, actualType=Float.class)
	private float mArrivalRadius;
	@IgnitionSerializeIndexAnnotation(index=6, type=IgnitionSerializeType.Float, actualType=Float.class)
	private float mDepartureRadius;
	@IgnitionSerializeIndexAnnotation(index=7, type=IgnitionSerializeType.Interface, actualType=IPolygonPoint.class)
	private List<IPolygonPoint> mArrivalPolygonPoints   = new ArrayList<IPolygonPoint>();
	@IgnitionSerializeIndexAnnotation(index=8, type=IgnitionSerializeType.Interface, actualType=IPolygonPoint.class)
	private List<IPolygonPoint> mDeparturePolygonPoints = new ArrayList<IPolygonPoint>();
	@IgnitionSerializeIndexAnnotation(index=9, type=IgnitionSerializeType.Float, actualType=Float.class)
	private float mLatitude                           = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
	@IgnitionSerializeIndexAnnotation(index=10, type=IgnitionSerializeType.Float, actualType=Float.class)
	private float mLongitude                          = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
	@IgnitionSerializeIndexAnnotation(index=11, type=IgnitionSerializeType.String, actualType=String.class)
	private String mAddress;
	@IgnitionSerializeIndexAnnotation(index=12, type=IgnitionSerializeType.String, actualType=String.class)
	private String mCity;
	@IgnitionSerializeIndexAnnotation(index=13, type=IgnitionSerializeType.String, actualType=String.class)
	private String mState;
	@IgnitionSerializeIndexAnnotation(index=14, type=IgnitionSerializeType.String, actualType=String.class)
	private String mZipCode;
	@IgnitionSerializeIndexAnnotation(index=15, type=IgnitionSerializeType.String, actualType=String.class)
	private String mTelephone;
	@IgnitionSerializeIndexAnnotation(index=16, type=IgnitionSerializeType.Long, actualType=Long.class)
	private long   mSiteType; // Site type.
	@IgnitionSerializeIndexAnnotation(index=18, type=IgnitionSerializeType.Byte, actualType=Byte.class)
	private byte   mVersion; // Site version
    @IgnitionSerializeIndexAnnotation(index=19, type=IgnitionSerializeType.String, actualType=String.class)
    private String mSiteId;
	
    @Override
	public String getSiteName() {
		return mSiteName;
	}

	@Override
	public void setSiteName(String siteName) {
		this.mSiteName = siteName;
	}

	@Override
	public byte getArrivalGeoCodeType() {
		return mArrivalGeoCodeType;
	}

	@Override
	public void setArrivalGeoCodeType(byte arrivalGeoCodeType) {
		this.mArrivalGeoCodeType = arrivalGeoCodeType;
	}

	@Override
	public byte getDepartureGeoCodeType() {
		return mDepartureGeoCodeType;
	}

	@Override
	public void setDepartureGeoCodeType(byte departureGeoCodeType) {
		this.mDepartureGeoCodeType = departureGeoCodeType;
	}

	@Override
	public byte getGeoFenceUM() {
		return mGeoFenceUM;
	}

	@Override
	public void setGeoFenceUM(byte geoFenceUM) {
		this.mGeoFenceUM = geoFenceUM;
	}

	@Override
	public float getArrivalRadius() {
		return mArrivalRadius;
	}

	@Override
	public void setArrivalRadius(float arrivalRadius) {
		this.mArrivalRadius = arrivalRadius;
	}

	@Override
	public float getDepartureRadius() {
		return mDepartureRadius;
	}

	@Override
	public void setDepartureRadius(float departureRadius) {
		this.mDepartureRadius = departureRadius;
	}

	@Override
	public List<IPolygonPoint> getArrivalPolygonPoints() {
		return mArrivalPolygonPoints;
	}

	@Override
	public void setArrivalPolygonPoints(List<IPolygonPoint> arrivalPolygonPoints) {
		this.mArrivalPolygonPoints = arrivalPolygonPoints;
	}

	@Override
	public List<IPolygonPoint> getDeparturePolygonPoints() {
		return mDeparturePolygonPoints;
	}

	@Override
	public void setDeparturePolygonPoints(
			List<IPolygonPoint> departurePolygonPoints) {
		this.mDeparturePolygonPoints = departurePolygonPoints;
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
	public String getAddress() {
		return mAddress;
	}

	@Override
	public void setAddress(String address) {
		this.mAddress = address;
	}

	@Override
	public String getCity() {
		return mCity;
	}

	@Override
	public void setCity(String city) {
		this.mCity = city;
	}

	@Override
	public String getState() {
		return mState;
	}

	@Override
	public void setState(String state) {
		this.mState = state;
	}

	@Override
	public String getZipCode() {
		return mZipCode;
	}

	@Override
	public void setZipCode(String zipCode) {
		this.mZipCode = zipCode;
	}

	@Override
	public String getTelephone() {
		return mTelephone;
	}

	@Override
	public void setTelephone(String telephone) {
		this.mTelephone = telephone;
	}

	@Override
	public long getSiteType() {
		return mSiteType;
	}

	@Override
	public void setSiteType(long siteType) {
		this.mSiteType = siteType;
	}

	@Override
    public String getSiteId() {
        return mSiteId;
    }

    @Override
    public void setSiteId(String siteId) {
        // Raising the version to 2 makes writeObject include the id; otherwise a site at version 0
        // or 1 would drop the id when serialized and come back with a null id. Example: at version
        // 0, setSiteId("A7") sets the version to 2, and the stream then ends with "A7". A version
        // already above 2 is kept.
        this.mSiteId = siteId;
        if (this.mVersion < 2) {
            this.mVersion = 2;
        }
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{mSiteName=" + mSiteName + ", ");
		// The byte codes are passed to GeoCodeType and GeoFenceUM to get their text form for this
		// string.
		builder.append("mArrivalGeoCodeType=" + GeoCodeType.geoTypeToString(mArrivalGeoCodeType) + ", ");
		builder.append("mDepartureGeoCodeType=" + GeoCodeType.geoTypeToString(mDepartureGeoCodeType) + ", ");
		builder.append("mGeoFenceUM=" + GeoFenceUM.toString(mGeoFenceUM) + ", ");
		builder.append("mArrivalRadius=" + mArrivalRadius + ", ");									
		builder.append("mDepartureRadius=" + mDepartureRadius + ", ");								
		
		builder.append("mArrivalPolygonPoints={");		
		// A null list prints as empty braces. Each point is followed by ", ", so two points print
		// as "{p1, p2, }".
		if (mArrivalPolygonPoints != null) {
        	for (IPolygonPoint polygonPoint : mArrivalPolygonPoints) {
        		builder.append(polygonPoint.toString() + ", ");
        	}
		}
		builder.append("}, ");								

		builder.append("mDeparturePolygonPoints={");	
		if (mDeparturePolygonPoints != null) {
        	for (IPolygonPoint polygonPoint: mDeparturePolygonPoints) {
        		builder.append(polygonPoint.toString() + ", ");
        	}
		}
		builder.append("}, ");				

		builder.append("mLatitude=" + mLatitude + ", ");							
		builder.append("mLongitude=" + mLongitude + ", ");							
		builder.append("mAddress=" + mAddress + ", ");								
		builder.append("mCity=" + mCity + ", ");									
		builder.append("mState=" + mState + ", ");								
		builder.append("mZipCode=" + mZipCode + ", ");								
		builder.append("mTelephone=" + mTelephone + ", ");							
		builder.append("mSiteType=" + mSiteType + ", ");								
		builder.append("mVersion=" + mVersion + ", ");
        // Below version 2 the id is omitted and the text ends like "mVersion=1, }", matching what
        // writeObject stores.
        if (mVersion >= 2) {
            builder.append("mSiteId=" + mSiteId);
        }
		builder.append("}");
		return builder.toString();
	}

	/**
	 * The write order here is the stream format. readObject must read the same fields in the same
	 * order and with the same types; adding, removing or reordering a field on one side only
	 * misreads every field after it.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        // writeUTF throws NullPointerException on null, so each string goes through
        // StringUtils.notNullStr first.
        stream.writeUTF(StringUtils.notNullStr(mSiteName));
        stream.writeByte(mArrivalGeoCodeType);
        stream.writeByte(mDepartureGeoCodeType);
        stream.writeByte(this.mGeoFenceUM);
        stream.writeFloat(this.mArrivalRadius);
        stream.writeFloat(this.mDepartureRadius);
        // The lists go through writeObject, so they may be null, but every point in them must
        // itself be serializable or NotSerializableException is thrown.
        stream.writeObject(mArrivalPolygonPoints);
        stream.writeObject(mDeparturePolygonPoints);
        stream.writeFloat(this.mLatitude);
        stream.writeFloat(this.mLongitude);
        stream.writeUTF(StringUtils.notNullStr(this.mAddress));
        stream.writeUTF(StringUtils.notNullStr(this.mCity));
        stream.writeUTF(StringUtils.notNullStr(this.mState));
        stream.writeUTF(StringUtils.notNullStr(this.mZipCode));
        stream.writeUTF(StringUtils.notNullStr(this.mTelephone));
        stream.writeLong(this.mSiteType);
        // The version is written before the optional id so that readObject can tell from it
        // whether an id follows.
        stream.writeByte(this.mVersion);
        if (mVersion >= 2) {
            stream.writeUTF(StringUtils.notNullStr(mSiteId));
        }
	}

	@SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	    mSiteName = stream.readUTF();
	    mArrivalGeoCodeType = stream.readByte();
	    mDepartureGeoCodeType = stream.readByte();
	    mGeoFenceUM = stream.readByte();
	    mArrivalRadius = stream.readFloat();
	    mDepartureRadius = stream.readFloat();
	    // The casts are unchecked: whatever list the stream holds is accepted as
	    // List<IPolygonPoint> without checking its element types, and the annotation on this
	    // method silences that warning.
	    mArrivalPolygonPoints = (List<IPolygonPoint>) stream.readObject();
	    mDeparturePolygonPoints = (List<IPolygonPoint>) stream.readObject();
	    mLatitude = stream.readFloat();
	    mLongitude = stream.readFloat();
	    // readUTF never returns null, so after a round trip these strings are non-null even if
	    // they were null before writing.
	    mAddress = stream.readUTF();
	    mCity = stream.readUTF();
	    mState = stream.readUTF();
	    mZipCode = stream.readUTF();
	    mTelephone = stream.readUTF();
	    mSiteType = stream.readLong();
	    mVersion = stream.readByte();
        // For a stream with version 0 or 1, no id is read and mSiteId stays null.
        if (mVersion >= 2) {
            mSiteId = stream.readUTF();
        }
	}
}
