/*
 * Builds a CertificationOfRecordsDriverLogEntry from one JSON object for the driver id given at
 * construction. The steps run in a fixed order: the driver id is stored, the fields common to all
 * log entries are filled by DriverLogEntryJsonAdapter.deserialize, and then each key of this entry
 * type is copied, mostly into the entry's ELD attributes. Absent keys and JSON null values are
 * skipped, so the entry keeps its defaults for them.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.CertificationOfRecordsDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class CertificationOfRecordsJsonAdapter implements JsonDeserializer<CertificationOfRecordsDriverLogEntry> {
    /**
     * Every entry this instance produces gets this same id, because Gson calls deserialize once
     * per JSON object on the same adapter.
     */
    private String mDriverId;

    public CertificationOfRecordsJsonAdapter(String driverId) {
        mDriverId = driverId;
    }

    @Override
    public CertificationOfRecordsDriverLogEntry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Throws IllegalStateException when the element is not a JSON object, for example an
        // array.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        CertificationOfRecordsDriverLogEntry entry = new CertificationOfRecordsDriverLogEntry();
        JsonElement element;

        entry.setDriverId(mDriverId);

        // Runs after the driver id is set and before the type-specific keys, so where a setter is
        // reached by both steps, the later step's value wins.
        DriverLogEntryJsonAdapter.deserialize(jsonObject, entry, context);

        if ((element = jsonObject.get("LocTime")) != null && !element.isJsonNull()) {
            // Goes through the context, so the adapter the calling Gson has registered for
            // DTDateTime decides which time format is accepted.
            DTDateTime dateTime = context.deserialize(element, DTDateTime.class);

            entry.getEldAttributes().setLocalTime(dateTime);
        }

        if ((element = jsonObject.get("RecSeq")) != null && !element.isJsonNull()) {
            // A numeric value is narrowed with Number.shortValue, so 40000 wraps to -25536 instead
            // of failing; a string value is parsed and throws NumberFormatException when out of
            // range.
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
            entry.getEldAttributes().setEventCode(element.getAsInt());
        }

        if ((element = jsonObject.get("Origin")) != null && !element.isJsonNull()) {
            int origin = element.getAsInt();

            entry.getEldAttributes().setRecordOrigin(origin);
        }

        if ((element = jsonObject.get("Comment")) != null && !element.isJsonNull()) {
            entry.setComment(element.getAsString());
        }

        if ((element = jsonObject.get("EngHours")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        if ((element = jsonObject.get("VIAcc")) != null && !element.isJsonNull()) {
            // Narrowed to a byte in the same way, so a numeric 300 becomes 44.
            entry.getEldAttributes().setVehicleInfoAccuracy(element.getAsByte());
        }

        if ((element = jsonObject.get("CertDt")) != null && !element.isJsonNull()) {
            DTDateTime dateTime = context.deserialize(element, DTDateTime.class);

            entry.setLocalCertificationDate(dateTime);
        }

        return entry;
    }
}
