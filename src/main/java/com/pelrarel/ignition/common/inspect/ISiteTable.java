package com.pelrarel.ignition.common.inspect;

import androidx.annotation.NonNull;

import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.http.response.SiteRetrievalResponseData;

import org.locationtech.jts.geom.Polygon;

import java.util.List;

/**
 * The stored sites (geofences) and their look-ups by id, geohash and location.
 */
public interface ISiteTable
{
	void onCreate();

	void onUpgrade(int dbVersion);

	void createSite();

	void clearSite();

	void addSiteCollection(SiteRetrievalResponseData responseData);

	Site getSiteById(String siteId);

	List<String> getAbbreviatedSiteIds();

	List<Site> getAbbreviatedSites();

	List<Site> getSitesByGeoHashes(@NonNull List<String> geoHashes);

	int countSitesByGeoHashes(@NonNull List<String> geoHashes);

	List<Site> getSitesByGeoHash(@NonNull String geoHash);

	List<IPolygonPoint> deserializePolygonPoints(@NonNull String polygon);

	List<Site> getSitesWithinGeofence(@NonNull Polygon polygon);

	boolean isVehicleWithinAnyGeofence(@NonNull IPolygonPoint vehicleLocation);

	void updateSites(List<String> abbreviatedSiteIds);
}
