/*
 * Static helpers for the fields every driver log entry shares, meant to be called from
 * type-specific adapters. deserialize fills record version, timestamp, position and serial number
 * onto an entry the caller has already created, skipping keys that are absent or JSON null.
 * serialize adds the same fields plus RecType to a JSON object the caller supplies and returns
 * that same object. RecType is only written, never read here, because the "RecType"-keyed
 * ClassJsonAdapter in DriverLogJsonReaderV2 reads it.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.DriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

public class DriverLogEntryJsonAdapter
{
	public static void deserialize(JsonObject jsonObject, DriverLogEntry driverLogEntry, JsonDeserializationContext context) throws JsonParseException
	{
		JsonElement recordVersionElement = jsonObject.get("RecVer");
		if(recordVersionElement != null && !recordVersionElement.isJsonNull())
		{
			driverLogEntry.setRecordVersion(recordVersionElement.getAsInt());
		}
		
		JsonElement timestampElement = jsonObject.get("RecTime");
		if(timestampElement != null && !timestampElement.isJsonNull())
		{
			// Parsing goes through the context, so a DTDateTime adapter must be registered on the
			// same Gson.
			driverLogEntry.setTimestamp(context.<DTDateTime>deserialize(timestampElement, DTDateTime.class));			
		}

		JsonElement latElement = jsonObject.get("Lat");
		if(latElement != null && !latElement.isJsonNull())
		{
			// Latitude and longitude are written into the entry's location object, so
			// getDriverLogEntryLocation must already return a non-null object when this runs.
			driverLogEntry.getDriverLogEntryLocation().setLat(latElement.getAsFloat());
		}
		
		JsonElement lonElement = jsonObject.get("Long");
		if(lonElement != null && !lonElement.isJsonNull())
		{
			driverLogEntry.getDriverLogEntryLocation().setLon(lonElement.getAsFloat());
		}

		JsonElement serialNumberElement = jsonObject.get("SN");
		if(serialNumberElement != null && !serialNumberElement.isJsonNull())
		{
			driverLogEntry.setSerialNumber(serialNumberElement.getAsLong());
		}
	}
	
	public static JsonObject serialize(JsonObject jsonObject, DriverLogEntry driverLogEntry)
	{
		jsonObject.addProperty("RecType", driverLogEntry.getRecordType());
		jsonObject.addProperty("RecVer",  driverLogEntry.getRecordVersion());
		// As with the history date, a null timestamp is written as the text null, not as JSON
		// null.
		jsonObject.addProperty("RecTime", String.valueOf(driverLogEntry.getTimestamp()));
		jsonObject.addProperty("Lat",     driverLogEntry.getLat());
		jsonObject.addProperty("Long",    driverLogEntry.getLon());
		jsonObject.addProperty("SN",      driverLogEntry.getSerialNumber());
		
		return jsonObject;
	}
}
