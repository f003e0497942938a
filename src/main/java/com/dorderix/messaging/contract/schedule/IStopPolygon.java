/*
 * Declares a stop geofence polygon of GPS vertices that is built from single points, locations, a
 * list or a string, emptied with clear(), and read back as vertices, a list, a string or a float
 * bounding box.
 */
package com.dorderix.messaging.contract.schedule;

import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.gps.GpsLocation;

import java.util.List;

public interface IStopPolygon
{
	void addVertex(IPolygonPoint point);
	
	void addVertex(GpsLocation location);
	
	void addVertex(String polygonString);
	
	void addVertex(List<IPolygonPoint> polygonPoints);

	void clear();
	
	float getBoundaryBottom();
	
	float getBoundaryLeft();
	
	float getBoundaryRight();
	
	float getBoundaryTop();

	int getNumOfVertices();
	
	List<GpsLocation> getStopPolygon();
	
	GpsLocation getVertex(int i);

	boolean isPolygonAvailable();
	
	void fromString(String polygonString);
	
	void setStopPolygon(List<GpsLocation> polygon);
	
	@Override
	String toString();
}
