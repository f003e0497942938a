/*
 * Maps a Site to and from a flat JSON object whose keys are the constants below, for use as a Gson
 * type adapter. Deserializing copies each key that is present and not JSON null into the matching
 * setter and skips the rest, so missing keys leave whatever the new Site already holds. The two
 * polygon arrays are passed back to the Gson context as lists of PolygonPoint, so the keys each
 * point must carry depend on how that Gson instance handles PolygonPoint. Serializing writes every
 * key and builds the polygon arrays itself through serializePolygonPoints, with the same
 * "Lat"/"Lon" point layout as PolygonPointJsonAdapter.
 */
package com.pelrarel.ignition.application.trip.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Custom JSON serializer and deserializer for Site objects.
 */
public class SiteJsonAdapter implements JsonDeserializer<Site>, JsonSerializer<Site>
{
   /**
    * Wire key names shared by deserialize and serialize, so changing one constant changes both the
    * format read and the format written.
    */
   private static final String SITE_NAME = "SiteName";
   private static final String ARRIVAL_GEOCODE_TYPE = "ArrivalGeoType";
   private static final String DEPARTURE_GEOCODE_TYPE = "DepartGeoType";
   private static final String GEOFENCE_UM = "GeoFenceUm";
   private static final String ARRIVAL_RADIUS = "ArrivalRadius";
   private static final String DEPARTURE_RADIUS = "DepartRadius";
   private static final String ARRIVAL_POLYGON_POINTS = "ArrivalPolygon";
   private static final String DEPARTURE_POLYGON_POINTS = "DepartPolygon";
   private static final String LATITUDE = "Latitude";
   private static final String LONGITUDE = "Longitude";
   private static final String ADDRESS = "Address";
   private static final String CITY = "City";
   private static final String STATE = "State";
   private static final String ZIPCODE = "Zipcode";
   private static final String TELEPHONE = "Telephone";
   private static final String SITE_TYPE = "SiteType";
   private static final String SITE_ID = "SiteId";

   @Override
   public Site deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
   {
      // Throws IllegalStateException if the element is not a JSON object, before any field is
      // read.
      JsonObject jsonObject = json.getAsJsonObject();
      Site site = new Site();

      JsonElement siteNameNode = jsonObject.get(SITE_NAME);
      if (siteNameNode != null && !siteNameNode.isJsonNull())
      {
         site.setSiteName(siteNameNode.getAsString());
      }

      JsonElement arrivalGeocodeTypeNode = jsonObject.get(ARRIVAL_GEOCODE_TYPE);
      if (arrivalGeocodeTypeNode != null && !arrivalGeocodeTypeNode.isJsonNull())
      {
         // getAsByte narrows a JSON number without a range check, so 300 wraps to 44, while a
         // numeric string outside -128..127 such as "300" throws NumberFormatException.
         site.setArrivalGeoCodeType(arrivalGeocodeTypeNode.getAsByte());
      }

      JsonElement depGeocodeTypeNode = jsonObject.get(DEPARTURE_GEOCODE_TYPE);
      if (depGeocodeTypeNode != null && !depGeocodeTypeNode.isJsonNull())
      {
         site.setDepartureGeoCodeType(depGeocodeTypeNode.getAsByte());
      }

      JsonElement geoFenceUMNode = jsonObject.get(GEOFENCE_UM);
      if (geoFenceUMNode != null && !geoFenceUMNode.isJsonNull())
      {
         site.setGeoFenceUM(geoFenceUMNode.getAsByte());
      }

      JsonElement arrivalRadiusNode = jsonObject.get(ARRIVAL_RADIUS);
      if (arrivalRadiusNode != null && !arrivalRadiusNode.isJsonNull())
      {
         // Radii, like the coordinates below, go through getAsFloat, so a numeric string is
         // accepted as well as a number.
         site.setArrivalRadius(arrivalRadiusNode.getAsFloat());
      }

      JsonElement departureRadiusNode = jsonObject.get(DEPARTURE_RADIUS);
      if (departureRadiusNode != null && !departureRadiusNode.isJsonNull())
      {
         site.setDepartureRadius(departureRadiusNode.getAsFloat());
      }

      JsonElement arrivalPointsNode = jsonObject.get(ARRIVAL_POLYGON_POINTS);
      if (arrivalPointsNode != null && !arrivalPointsNode.isJsonNull())
      {
         // The anonymous TypeToken subclass keeps the generic element type at runtime, and
         // PolygonPoint is named because Gson needs a concrete class to instantiate. The resulting
         // list is assigned to List<IPolygonPoint> through the unchecked generic return of
         // context.deserialize.
         Type type = new TypeToken<List<PolygonPoint>>()
         {
         }.getType();
         List<IPolygonPoint> arrivalPoints = context.deserialize(arrivalPointsNode, type);
         site.setArrivalPolygonPoints(arrivalPoints);
      }

      JsonElement departurePointsNode = jsonObject.get(DEPARTURE_POLYGON_POINTS);
      if (departurePointsNode != null && !departurePointsNode.isJsonNull())
      {
         Type type = new TypeToken<List<PolygonPoint>>()
         {
         }.getType();
         List<IPolygonPoint> departurePoints = context.deserialize(departurePointsNode, type);
         site.setDeparturePolygonPoints(departurePoints);
      }

      JsonElement latitudeNode = jsonObject.get(LATITUDE);
      if (latitudeNode != null && !latitudeNode.isJsonNull())
      {
         site.setLatitude(latitudeNode.getAsFloat());
      }

      JsonElement longitudeNode = jsonObject.get(LONGITUDE);
      if (longitudeNode != null && !longitudeNode.isJsonNull())
      {
         site.setLongitude(longitudeNode.getAsFloat());
      }

      JsonElement addressNode = jsonObject.get(ADDRESS);
      if (addressNode != null && !addressNode.isJsonNull())
      {
         site.setAddress(addressNode.getAsString());
      }

      JsonElement cityNode = jsonObject.get(CITY);
      if (cityNode != null && !cityNode.isJsonNull())
      {
         site.setCity(cityNode.getAsString());
      }

      JsonElement stateNode = jsonObject.get(STATE);
      if (stateNode != null && !stateNode.isJsonNull())
      {
         site.setState(stateNode.getAsString());
      }

      JsonElement zipNode = jsonObject.get(ZIPCODE);
      if (zipNode != null && !zipNode.isJsonNull())
      {
         site.setZipCode(zipNode.getAsString());
      }

      JsonElement telephoneNode = jsonObject.get(TELEPHONE);
      if (telephoneNode != null && !telephoneNode.isJsonNull())
      {
         site.setTelephone(telephoneNode.getAsString());
      }

      JsonElement siteTypeNode = jsonObject.get(SITE_TYPE);
      if (siteTypeNode != null && !siteTypeNode.isJsonNull())
      {
         // SiteType is read as a long, so a JSON value with a fractional part is truncated by the
         // number's longValue.
         site.setSiteType(siteTypeNode.getAsLong());
      }

      JsonElement siteIDNode = jsonObject.get(SITE_ID);
      if (siteIDNode != null && !siteIDNode.isJsonNull())
      {
         // SiteId is kept as a string, so a numeric JSON value such as 42 becomes "42".
         site.setSiteId(siteIDNode.getAsString());
      }

      return site;
   }

   /**
    * Every key is written. addProperty stores JSON null for a null string or number, and
    * deserialize treats such a key as absent, so a Site with unset text fields reads back with
    * those fields still unset.
    */
   @Override
   public JsonElement serialize(Site src, Type typeOfSrc, JsonSerializationContext context)
   {
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty(SITE_NAME, src.getSiteName());
      jsonObject.addProperty(ARRIVAL_GEOCODE_TYPE, src.getArrivalGeoCodeType());
      jsonObject.addProperty(DEPARTURE_GEOCODE_TYPE, src.getDepartureGeoCodeType());
      jsonObject.addProperty(GEOFENCE_UM, src.getGeoFenceUM());
      jsonObject.addProperty(ARRIVAL_RADIUS, src.getArrivalRadius());
      jsonObject.addProperty(DEPARTURE_RADIUS, src.getDepartureRadius());

      // serializePolygonPoints never returns null, so both polygon keys are always present and
      // hold [] when the list is null or empty.
      JsonArray arrivalPoints = serializePolygonPoints(src.getArrivalPolygonPoints());
      jsonObject.add(ARRIVAL_POLYGON_POINTS, arrivalPoints);

      JsonArray departurePoints = serializePolygonPoints(src.getDeparturePolygonPoints());
      jsonObject.add(DEPARTURE_POLYGON_POINTS, departurePoints);

      jsonObject.addProperty(LATITUDE, src.getLatitude());
      jsonObject.addProperty(LONGITUDE, src.getLongitude());
      jsonObject.addProperty(ADDRESS, src.getAddress());
      jsonObject.addProperty(CITY, src.getCity());
      jsonObject.addProperty(STATE, src.getState());
      jsonObject.addProperty(ZIPCODE, src.getZipCode());
      jsonObject.addProperty(TELEPHONE, src.getTelephone());
      jsonObject.addProperty(SITE_TYPE, src.getSiteType());
      jsonObject.addProperty(SITE_ID, src.getSiteId());
      return jsonObject;
   }

   /**
    * Builds each point by hand instead of through the context, so the point layout here is fixed
    * regardless of how the Gson instance is configured. A null list gives [], and a list of two
    * points gives [{"Lat":a,"Lon":b},{"Lat":c,"Lon":d}] in list order.
    */
   public JsonArray serializePolygonPoints(List<IPolygonPoint> siteList)
   {
      JsonArray polygonPointsArray = new JsonArray();
      if (siteList != null)
      {
         for (IPolygonPoint iPolygonPoint : siteList)
         {
            JsonObject pointObject = new JsonObject();
            // These literal keys match PolygonPointJsonAdapter's constants, not this class's
            // "Latitude"/"Longitude" keys, which are used only for the site's own position.
            pointObject.addProperty("Lat", iPolygonPoint.getLatitude());
            pointObject.addProperty("Lon", iPolygonPoint.getLongitude());
            polygonPointsArray.add(pointObject);
         }
      }
      return polygonPointsArray;
   }
}
