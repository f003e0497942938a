/*
 * Builds a ViolationDriverLogEntry from one JSON object for the driver given at construction. The
 * driver id is set first, and then DriverLogEntryJsonAdapter.deserialize fills the fields it
 * handles. After that the Typ, Rid and StCo keys go to the entry, and the rest go to its
 * DriverLogEntryEdit. A key that is absent or JSON null is skipped and leaves that property
 * unchanged.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.ViolationDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * Violation Gson adapter class
 */
public class ViolationJsonAdapter implements JsonDeserializer<ViolationDriverLogEntry> {

    /**
     * Driver id stamped on each entry before the shared helper runs; it comes from the constructor
     * rather than from the keys read below.
     */
    private String mDriverId;

    /**
     * ViolationJsonAdapter constructor
     * @param driverId Identifies the driver for the log entry
     */
    public ViolationJsonAdapter(final String driverId) {
        mDriverId = driverId;
    }

    /**
     * Helper method for deserialization
     *
     * @param json Json element
     * @param typeOfT Type of T
     * @param context Context that is provided by deserialize() to deserialize an object of type T
     * @return Instance of ViolationDriverLogEntry
     * @throws JsonParseException if json is not in the expected format or T
     */
    @Override
    public ViolationDriverLogEntry deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // Anything other than a JSON object makes Gson throw IllegalStateException here.
        JsonObject jsonObject = json.getAsJsonObject();

        ViolationDriverLogEntry violationEntry = new ViolationDriverLogEntry();
        violationEntry.setDriverId(mDriverId);
        // Runs before the specific keys, so a property written both by the helper and by a block
        // below keeps the value set below.
        DriverLogEntryJsonAdapter.deserialize(jsonObject, violationEntry, context);

        // Typ
        {
            JsonElement jsonItem = jsonObject.get("Typ");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // getAsInt accepts a number or a numeric string such as "3"; any other string
                // throws NumberFormatException out of this method.
                violationEntry.setType(jsonItem.getAsInt());
            }
        }

        // Rid
        {
            JsonElement jsonItem = jsonObject.get("Rid");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                violationEntry.setRuleId(jsonItem.getAsInt());
            }
        }

        // StCo
        {
            JsonElement jsonItem = jsonObject.get("StCo");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                violationEntry.setStateCode(jsonItem.getAsInt());
            }
        }

        // Action
        {
            JsonElement jsonItem = jsonObject.get("Action");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                int action = jsonItem.getAsInt();
                violationEntry.getDriverLogEntryEdit().setEditAction(action);
            }
        }

        // EvtGUID
        {
            JsonElement jsonItem = jsonObject.get("EvtGUID");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // A malformed GUID string makes UUID.fromString throw IllegalArgumentException,
                // which is not turned into JsonParseException.
                violationEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(jsonItem.getAsString()));
            }
        }

        // EdtTime
        {
            JsonElement jsonItem = jsonObject.get("EdtTime");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Decoding is delegated to the DTDateTime adapter registered on the calling Gson
                // instance.
                DTDateTime dtDateTime = context.deserialize(jsonItem, DTDateTime.class);
                violationEntry.getDriverLogEntryEdit().setEditedTime(dtDateTime);
            }
        }

        // EdtBy
        {
            JsonElement jsonItem = jsonObject.get("EdtBy");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Read as a long, so ids beyond the int range are kept whole.
                long editedBySid = jsonItem.getAsLong();
                violationEntry.getDriverLogEntryEdit().setEditedBySid(editedBySid);
            }
        }

        // Status
        {
            JsonElement jsonItem = jsonObject.get("Status");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                int recordStatus = jsonItem.getAsInt();
                violationEntry.getDriverLogEntryEdit().setRecordStatus(recordStatus);
            }
        }

        // Returned even when only the base fields were present.
        return violationEntry;
    }
}
