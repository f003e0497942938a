/*
 * Builds an EngineOnOffDriverLogEntry from a JSON object and has no serialize side. The
 * constructor's driver id is set first, then DriverLogEntryJsonAdapter fills the shared fields.
 * Each key below is optional, and one that is absent or null leaves the entry's default. Most
 * values land in the ELD attributes, while location, trailer names, comment, shipping document and
 * distance are set on the entry itself.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.EngineOnOffDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class EngineOnOffJsonAdapter implements JsonDeserializer<EngineOnOffDriverLogEntry>
{
    /**
     * Driver id stamped on each entry this instance reads, before the shared fields.
     */
    private String mDriverId;

    public EngineOnOffJsonAdapter(final String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public EngineOnOffDriverLogEntry deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        final JsonObject object = json.getAsJsonObject();
        JsonElement element;

        final EngineOnOffDriverLogEntry entry = new EngineOnOffDriverLogEntry();

        entry.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(object, entry, context);

        if((element = object.get("LocTime")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setLocalTime(context.<DTDateTime>deserialize(element, DTDateTime.class));
        }

        if((element = object.get("RecSeq")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setRecordSequence(element.getAsShort());
        }

        if((element = object.get("Location")) != null && !element.isJsonNull())
        {
            entry.setLocation(element.getAsString());
        }

        // The odometer key is "Odo" and is stored as odometer miles in the ELD attributes.
        if((element = object.get("Odo")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setOdometerMiles(element.getAsDouble());
        }

        if((element = object.get("VehID")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setVehicleId(element.getAsString());
        }

        if((element = object.get("TrailerID")) != null && !element.isJsonNull())
        {
            // TrailerID is handed over as one string, and this method does not split it.
            entry.setTrailerNames(element.getAsString());
        }

        if((element = object.get("EvtCode")) != null && !element.isJsonNull())
        {
            // Event code and origin are read as shorts, not as ints as in the duty status adapter,
            // so a number above 32767 is narrowed first: 70000 becomes 4464 (70000 - 65536).
            entry.getEldAttributes().setEventCode(element.getAsShort());
        }

        if((element = object.get("Origin")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setRecordOrigin(element.getAsShort());
        }

        if((element = object.get("Comment")) != null && !element.isJsonNull())
        {
            entry.setComment(element.getAsString());
        }

        if((element = object.get("ShipDoc")) != null && !element.isJsonNull())
        {
            entry.setShippingDocument(element.getAsString());
        }

        if((element = object.get("EngHours")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        if((element = object.get("Distance")) != null && !element.isJsonNull())
        {
            // Distance has no -1 fallback here, so when it is missing the entry keeps its own
            // default.
            entry.setDistanceSinceLastValidCoordinate(element.getAsShort());
        }

        if((element = object.get("VIAcc")) != null && !element.isJsonNull())
        {
            // getAsByte narrows without a range check, so 200 is stored as -56.
            entry.getEldAttributes().setVehicleInfoAccuracy(element.getAsByte());
        }

        return entry;
    }
}
