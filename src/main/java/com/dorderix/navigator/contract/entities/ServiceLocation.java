/*
 * A location to serve, bundling a key, an id, a type, an Address and a Coordinate. Destination
 * wraps one, and NavigationInformation.getCoordinate reads its coordinate.
 */
package com.dorderix.navigator.contract.entities;

public class ServiceLocation {

    private IPrimaryKey mKey;

    private String mId;

    private String mType;

    private Address mAddress;

    private Coordinate mCoordinate;

    public ServiceLocation() {
        // Defaults give a null key, empty strings, a blank Address and a 0,0 Coordinate whose
        // hasValue() is false.
        this(null, "", "", new Address(), new Coordinate());
    }

    public ServiceLocation(IPrimaryKey key, String id, String type, Address address, Coordinate coordinate) {
        mKey = key;
        mId = id;
        mType = type;
        mAddress = address;
        mCoordinate = coordinate;
    }

    public ServiceLocation(ServiceLocation serviceLocation) {
        // Shallow copy: the key, Address and Coordinate objects are shared with the source, so
        // mutating the shared Address shows in both. The setters only swap this object's own
        // reference.
        this(serviceLocation.mKey, serviceLocation.mId, serviceLocation.mType, serviceLocation.mAddress, serviceLocation.mCoordinate);
    }

    public IPrimaryKey getKey() {
        return mKey;
    }

    public void setKey(IPrimaryKey key) {
        mKey = key;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setId(String id) {
        mId = id;
    }

    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    public Coordinate getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(Coordinate coordinate) {
        mCoordinate = coordinate;
    }
}
