/*
 * Converts a polygon point to and from a JSON object with the keys "Lat" and "Lon", as a Gson
 * deserializer and serializer. Reading always builds a PolygonPoint, whichever IPolygonPoint type
 * was requested, and leaves a coordinate unset when its key is absent or JSON null, while writing
 * always emits both keys.
 */
package com.pelrarel.ignition.application.trip.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;

import java.lang.reflect.Type;

public class PolygonPointJsonAdapter implements JsonDeserializer<IPolygonPoint>, JsonSerializer<IPolygonPoint>
{
   private static final String LATITUDE = "Lat";
   private static final String LONGITUDE = "Lon";

   @Override
   public IPolygonPoint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
   {
      // getAsJsonObject throws IllegalStateException when the element is not an object, for
      // example an array or a bare number, so a point must arrive as {"Lat":…,"Lon":…}.
      JsonObject jsonObject = json.getAsJsonObject();

      PolygonPoint polygonPoint = new PolygonPoint();

      JsonElement latitudeNode = jsonObject.get(LATITUDE);
      if (latitudeNode != null && !latitudeNode.isJsonNull())
      {
         // getAsFloat accepts a JSON number or a numeric string, so both "Lat":12.5 and
         // "Lat":"12.5" give 12.5f, while a non-numeric string throws NumberFormatException.
         polygonPoint.setLatitude(latitudeNode.getAsFloat());
      }

      JsonElement longitudeNode = jsonObject.get(LONGITUDE);
      if (longitudeNode != null && !longitudeNode.isJsonNull())
      {
         polygonPoint.setLongitude(longitudeNode.getAsFloat());
      }

      return polygonPoint;
   }

   @Override
   public JsonElement serialize(IPolygonPoint src, Type typeOfSrc, JsonSerializationContext context)
   {
      JsonObject jsonObject = new JsonObject();
      // Both keys are written whatever their values, so the deserializer above reads a written
      // point straight back.
      jsonObject.addProperty(LATITUDE, src.getLatitude());
      jsonObject.addProperty(LONGITUDE, src.getLongitude());

      return jsonObject;
   }
}
