/*
 * Contract for a keyed location with latitude, longitude and a Point3D coordinate read by the
 * nearest-item search.
 */
package com.dorderix.geo;

public interface ILocationItem<T> {
    void setCoordinate(Point3D p);
    Point3D getCoordinate();
    double getLongitude();
    void setLongitude(double longitude);
    double getLatitude();
    void setLatitude(double latitude);
    T getKey();
    void setKey(T key);
}
