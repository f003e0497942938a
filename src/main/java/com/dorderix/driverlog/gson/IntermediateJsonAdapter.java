/*
 * Reads one JSON object into an intermediate log entry for the driver id fixed at construction.
 * Base fields come from DriverLogEntryJsonAdapter.deserialize. The remaining keys are split
 * between the entry itself (Location, Comment), its ELD attributes and its RODS attributes. Every
 * key is optional, and an absent or JSON null key skips its setter, leaving the freshly
 * constructed entry's value.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.IntermediateDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class IntermediateJsonAdapter implements JsonDeserializer<IntermediateDriverLogEntry>
{
    private String mDriverId;

    public IntermediateJsonAdapter(String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public IntermediateDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        IntermediateDriverLogEntry intermediateDlog = new IntermediateDriverLogEntry();
        intermediateDlog.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(jsonObject, intermediateDlog, context);

        // local time
        JsonElement element = jsonObject.get("LocTime");
        if (element != null && !element.isJsonNull())
        {
            // The time is handed to the context, so parsing follows whatever adapter the Gson
            // instance has registered for DTDateTime.
            DTDateTime localTime = context.deserialize(element, DTDateTime.class);
            intermediateDlog.getEldAttributes().setLocalTime(localTime);
        }

        // record sequence
        element = jsonObject.get("RecSeq");
        if (element != null && !element.isJsonNull())
        {
            // RecSeq is narrowed to a short. Gson narrows a numeric value above 32767 rather than
            // rejecting it, while a non-numeric string throws NumberFormatException.
            intermediateDlog.getEldAttributes().setRecordSequence(element.getAsShort());
        }

        // location
        element = jsonObject.get("Location");
        if (element != null && !element.isJsonNull())
        {
            intermediateDlog.setLocation(element.getAsString());
        }

        // odometer
        element = jsonObject.get("Odo");
        if (element != null && !element.isJsonNull())
        {
            // This odometer goes to the ELD attributes as miles, whereas Miles further down is the
            // distance since engine start, held in the RODS attributes.
            intermediateDlog.getEldAttributes().setOdometerMiles(element.getAsDouble());
        }

        // vehicle id
        element = jsonObject.get("VehID");
        if (element != null && !element.isJsonNull())
        {
            intermediateDlog.getEldAttributes().setVehicleId(element.getAsString());
        }

        // event code
        element = jsonObject.get("EvtCode");
        if (element != null && !element.isJsonNull())
        {
            int eventCode = element.getAsInt();
            intermediateDlog.getEldAttributes().setEventCode(eventCode);
        }

        // record origin
        element = jsonObject.get("Origin");
        if (element != null && !element.isJsonNull())
        {
            int recordOrigin = element.getAsInt();
            intermediateDlog.getEldAttributes().setRecordOrigin(recordOrigin);
        }

        // comment
        element = jsonObject.get("Comment");
        if (element != null && !element.isJsonNull())
        {
            intermediateDlog.setComment(element.getAsString());
        }

        // milesSinceEngineStart
        element = jsonObject.get("Miles");
        if (element != null && !element.isJsonNull())
        {
            // Miles and Hours are read as floats, so a large reading keeps only about seven
            // significant digits.
            intermediateDlog.getRodsAttributes().setMilesSinceEngineOn(element.getAsFloat());
        }

        // hoursSinceEngineStart
        element = jsonObject.get("Hours");
        if (element != null && !element.isJsonNull())
        {
            intermediateDlog.getRodsAttributes().setHoursSinceEngineOn(element.getAsFloat());
        }

        // distance
        element = jsonObject.get("Distance");
        if (element != null && !element.isJsonNull())
        {
            // Unlike the operating-zone adapter, this one stores no -1 when Distance is absent, so
            // the attribute keeps its initial value.
            intermediateDlog.getRodsAttributes().setMileSinceLastValidCoordinate(element.getAsShort());
        }

        // malfunction
        element = jsonObject.get("Malfunction");
        if (element != null && !element.isJsonNull())
        {
            // The byte flag becomes a boolean: 0 is false and every other byte value is true, and
            // Diagnostic below follows the same rule.
            intermediateDlog.getRodsAttributes().setMalfunction(element.getAsByte() != 0);
        }

        // diagnostic
        element = jsonObject.get("Diagnostic");
        if (element != null && !element.isJsonNull())
        {
            intermediateDlog.getRodsAttributes().setDiagnostic(element.getAsByte() != 0);
        }

        // checksum
        element = jsonObject.get("Checksum");
        if (element != null && !element.isJsonNull())
        {
            // The Checksum key feeds setEventDataCheck and is stored as a short, so the JSON
            // number must fit in 16 bits to keep its value.
            intermediateDlog.getRodsAttributes().setEventDataCheck(element.getAsShort());
        }

        // vehicle information accuracy
        element = jsonObject.get("VIAcc");
        if (element != null && !element.isJsonNull())
        {
            // Vehicle information accuracy is kept as a raw byte, with no mapping applied here.
            intermediateDlog.getEldAttributes().setVehicleInfoAccuracy(element.getAsByte());
        }

        // engine hours
        element = jsonObject.get("EngHours");
        if (element != null && !element.isJsonNull())
        {
            intermediateDlog.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        return intermediateDlog;
    }
}
