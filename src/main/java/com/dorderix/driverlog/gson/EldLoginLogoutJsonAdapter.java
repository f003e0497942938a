/*
 * Builds an EldLoginLogoutDriverLogEntry from a JSON object, and there is no serializer, so this
 * type is only read. It sets the constructor's driver id, lets DriverLogEntryJsonAdapter fill the
 * shared fields, and then reads its own keys. Any key that is absent or null leaves the entry's
 * default. Most values go into the entry's ELD attributes, while location, comment and ELD id are
 * set on the entry itself.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.EldLoginLogoutDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class EldLoginLogoutJsonAdapter implements JsonDeserializer<EldLoginLogoutDriverLogEntry>
{
    /**
     * Driver id put on each entry before the shared fields are read.
     */
    private final String mDriverId;

    public EldLoginLogoutJsonAdapter(final String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public EldLoginLogoutDriverLogEntry deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException
    {
        final JsonObject object = json.getAsJsonObject();
        JsonElement element;

        final EldLoginLogoutDriverLogEntry entry = new EldLoginLogoutDriverLogEntry();

        entry.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(object, entry, context);

        if((element = object.get("LocTime")) != null && !element.isJsonNull())
        {
            // The time goes through the context, so the calling Gson's DTDateTime adapter decides
            // which formats are accepted.
            entry.getEldAttributes().setLocalTime(context.<DTDateTime>deserialize(element, DTDateTime.class));
        }

        if((element = object.get("RecSeq")) != null && !element.isJsonNull())
        {
            // getAsShort narrows a number without a range check, so a record sequence of 40000
            // would be stored as -25536.
            entry.getEldAttributes().setRecordSequence(element.getAsShort());
        }

        if((element = object.get("Location")) != null && !element.isJsonNull())
        {
            entry.setLocation(element.getAsString());
        }

        // The odometer key here is "Odo" and is stored as odometer miles, whereas the duty status
        // adapter reads "Odom".
        if((element = object.get("Odo")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setOdometerMiles(element.getAsDouble());
        }

        if((element = object.get("EngHours")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        if((element = object.get("VehID")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setVehicleId(element.getAsString());
        }

        if((element = object.get("EvtCode")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setEventCode(element.getAsInt());
        }

        if((element = object.get("Origin")) != null && !element.isJsonNull())
        {
            entry.getEldAttributes().setRecordOrigin(element.getAsInt());
        }

        if((element = object.get("Comment")) != null && !element.isJsonNull())
        {
            entry.setComment(element.getAsString());
        }

        if((element = object.get("VIAcc")) != null && !element.isJsonNull())
        {
            // getAsByte narrows the same way, so 200 is stored as -56.
            entry.getEldAttributes().setVehicleInfoAccuracy(element.getAsByte());
        }

        if((element = object.get("ELDID")) != null && !element.isJsonNull())
        {
            // ELDID is kept as plain text and its format is not checked.
            entry.setEldId(element.getAsString());
        }
        return entry;
    }
}
