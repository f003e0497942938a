/*
 * Reads a HosAcceptedUnassignedActivityLogEntry from JSON and has no serializer. After setting the
 * constructor's driver id and the shared fields from DriverLogEntryJsonAdapter, it reads up to
 * three optional keys: a GPS time through the context's DTDateTime adapter, an event number and a
 * pair GUID.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.HosAcceptedUnassignedActivityLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class HosAcceptedUnassignedActivityJsonAdapter implements JsonDeserializer<HosAcceptedUnassignedActivityLogEntry>
{
    private final String mDriverId;

    public HosAcceptedUnassignedActivityJsonAdapter(final String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public HosAcceptedUnassignedActivityLogEntry deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        final JsonObject object = json.getAsJsonObject();
        JsonElement element;
        final HosAcceptedUnassignedActivityLogEntry entry = new HosAcceptedUnassignedActivityLogEntry();

        entry.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(object, entry, context);

        if((element = object.get("GPSTime")) != null && !element.isJsonNull())
        {
            entry.setGpsDateTime(context.<DTDateTime>deserialize(element, DTDateTime.class));
        }

        if((element = object.get("EventNum")) != null && !element.isJsonNull())
        {
            entry.setEventNumber(element.getAsLong());
        }

        if((element = object.get("UPairG")) != null && !element.isJsonNull())
        {
            // UPairG is parsed into a UUID, whereas the duty status adapter keeps its pair GUID as
            // text. Malformed text throws IllegalArgumentException out of deserialize.
            entry.setUvaPairGuid(UUID.fromString(element.getAsString()));
        }

        return entry;
    }


}
