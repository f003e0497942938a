/*
 * Builds a DiagnosticMalfunctionDriverLogEntry from one JSON object for the driver id given at
 * construction. The driver id and the shared log-entry fields are set first. Then the ELD keys
 * (time, sequence, odometer, vehicle, event code, origin, engine hours, accuracy) fill the entry's
 * ELD attributes, and the location, comment, code, sub-code and system id keys go onto the entry
 * itself. A key that is absent or JSON null is skipped.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.DiagnosticMalfunctionDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class DiagnosticMalfunctionJsonAdapter implements JsonDeserializer<DiagnosticMalfunctionDriverLogEntry> {
    /**
     * One value per adapter instance, stamped on every entry this adapter reads.
     */
    private String mDriverId;

    public DiagnosticMalfunctionJsonAdapter(String driverId) {
        mDriverId = driverId;
    }

    @Override
    public DiagnosticMalfunctionDriverLogEntry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        DiagnosticMalfunctionDriverLogEntry entry = new DiagnosticMalfunctionDriverLogEntry();
        JsonElement element;

        entry.setDriverId(mDriverId);

        // Must run after setDriverId and before the type-specific keys, so those keys have the
        // last word on any field both steps set.
        DriverLogEntryJsonAdapter.deserialize(jsonObject, entry, context);

        if ((element = jsonObject.get("LocTime")) != null && !element.isJsonNull()) {
            DTDateTime dateTime = context.deserialize(element, DTDateTime.class);

            entry.getEldAttributes().setLocalTime(dateTime);
        }

        if ((element = jsonObject.get("RecSeq")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setRecordSequence(element.getAsShort());
        }

        if ((element = jsonObject.get("Location")) != null && !element.isJsonNull()) {
            entry.setLocation(element.getAsString());
        }

        if ((element = jsonObject.get("Odo")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setOdometerMiles(element.getAsDouble());
        }

        if ((element = jsonObject.get("VehID")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setVehicleId(element.getAsString());
        }

        if ((element = jsonObject.get("EvtCode")) != null && !element.isJsonNull()) {
            // getAsInt truncates a fractional number, so 3.7 becomes 3.
            int eventCode = element.getAsInt();

            entry.getEldAttributes().setEventCode(eventCode);
        }

        if ((element = jsonObject.get("Origin")) != null && !element.isJsonNull()) {
            int origin = element.getAsInt();

            entry.getEldAttributes().setRecordOrigin(origin);
        }

        if ((element = jsonObject.get("Comment")) != null && !element.isJsonNull()) {
            entry.setComment(element.getAsString());
        }

        if ((element = jsonObject.get("Code")) != null && !element.isJsonNull()) {
            // Narrowed to a byte, so a numeric 200 wraps to -56 instead of raising an error.
            entry.setDiagnosticMalfunctionCode(element.getAsByte());
        }

        if ((element = jsonObject.get("SubCode")) != null && !element.isJsonNull()) {
            // Read as a full int, unlike the byte-sized main code above.
            entry.setDiagnosticMalfunctionSubCode(element.getAsInt());
        }

        if ((element = jsonObject.get("SysID")) != null && !element.isJsonNull()) {
            entry.setSystemId(element.getAsInt());
        }

        if ((element = jsonObject.get("EngHours")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        if ((element = jsonObject.get("VIAcc")) != null && !element.isJsonNull()) {
            // Narrowed to a byte in the same way as the code, so values outside -128 to 127 wrap.
            entry.getEldAttributes().setVehicleInfoAccuracy(element.getAsByte());
        }

        return entry;
    }
}
