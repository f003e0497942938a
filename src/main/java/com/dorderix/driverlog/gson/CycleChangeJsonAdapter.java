/*
 * Builds a CycleChangeDriverLogEntry from one JSON object for the driver id given at construction.
 * The driver id is set first, then the shared fields come from
 * DriverLogEntryJsonAdapter.deserialize, and then the cycle-change keys are copied one by one.
 * Those keys are split among the entry itself, its ELD attributes and its DriverLogEntryEdit
 * object. Keys that are absent or JSON null are skipped.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.CycleChangeDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class CycleChangeJsonAdapter implements JsonDeserializer<CycleChangeDriverLogEntry> {
    private String mDriverId;

    public CycleChangeJsonAdapter(String driverId) {
        mDriverId = driverId;
    }

    @Override
    public CycleChangeDriverLogEntry deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        CycleChangeDriverLogEntry entry = new CycleChangeDriverLogEntry();
        JsonElement element;

        entry.setDriverId(mDriverId);

        // Placed before the type-specific keys, so those keys override any setter that the shared
        // step also touches.
        DriverLogEntryJsonAdapter.deserialize(jsonObject, entry, context);

        if ((element = jsonObject.get("RecSeq")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setRecordSequence(element.getAsShort());
        }

        if ((element = jsonObject.get("Status")) != null && !element.isJsonNull()) {
            int status = element.getAsInt();

            // Status belongs to the edit record, so it is written through getDriverLogEntryEdit
            // together with EvtGUID below.
            entry.getDriverLogEntryEdit().setRecordStatus(status);
        }

        if ((element = jsonObject.get("Origin")) != null && !element.isJsonNull()) {
            // Read as a short here, so a numeric value above 32767 wraps before it reaches
            // setRecordOrigin, for example 40000 becomes -25536.
            short origin = element.getAsShort();

            entry.getEldAttributes().setRecordOrigin(origin);
        }

        if ((element = jsonObject.get("EvtCode")) != null && !element.isJsonNull()) {
            // The event code is set on the entry itself, not on its ELD attributes as the other
            // entry types do.
            entry.setEventCode(element.getAsShort());
        }

        if ((element = jsonObject.get("LocTime")) != null && !element.isJsonNull()) {
            DTDateTime dateTime = context.deserialize(element, DTDateTime.class);

            entry.getEldAttributes().setLocalTime(dateTime);
        }

        if ((element = jsonObject.get("VehID")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setVehicleId(element.getAsString());
        }

        if ((element = jsonObject.get("Comment")) != null && !element.isJsonNull()) {
            // The free text goes to the cycle-change comment field, not to setComment.
            entry.setCycleChangeComment(element.getAsString());
        }

        if ((element = jsonObject.get("Cycle")) != null && !element.isJsonNull()) {
            entry.setNewCycleUsedId(element.getAsInt());
        }

        if ((element = jsonObject.get("Location")) != null && !element.isJsonNull()) {
            entry.setLocation(element.getAsString());
        }

        if ((element = jsonObject.get("Odo")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setOdometerMiles(element.getAsDouble());
        }

        if ((element = jsonObject.get("EngHours")) != null && !element.isJsonNull()) {
            entry.getEldAttributes().setEngineHours(element.getAsDouble());
        }

        if ((element = jsonObject.get("EvtGUID")) != null && !element.isJsonNull()) {
            // A malformed string makes UUID.fromString throw IllegalArgumentException, which fails
            // the whole entry.
            UUID uuid = UUID.fromString(element.getAsString());

            entry.getDriverLogEntryEdit().setRecordUuid(uuid);
        }

        return entry;
    }
}
