/*
 * Builds a WorkTimeExtDriverLogEntry from one JSON object for the driver given at construction.
 * The driver id is set first, then DriverLogEntryJsonAdapter.deserialize fills the fields it
 * handles. After that each key below is copied onto the entry, its DriverLogEntryEdit or its ELD
 * attributes. Every key is optional, and a missing key or JSON null leaves the property as it was.
 * Numeric keys are narrowed to the width each getter returns: byte for Typ, Det and DefStatus,
 * short for Origin, DefTime and RecSeq.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.WorkTimeExtDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * WorkTimeExt Gson adapter class
 */
public class WorkTimeExtJsonAdapter implements JsonDeserializer<WorkTimeExtDriverLogEntry> {

    /**
     * Driver id set on every entry before the shared helper runs, taken from the constructor and
     * not from the JSON keys read below.
     */
    private String mDriverId;

    /**
     * WorkTimeExtJsonAdapter constructor
     * @param driverId Identifies the driver for the log entry
     */
    public WorkTimeExtJsonAdapter(final String driverId) {
        mDriverId = driverId;
    }

    /**
     * Helper method for deserialization
     *
     * @param json Json element
     * @param typeOfT Type of T
     * @param context Context that is provided by deserialize() to deserialize an object of type T
     * @return Instance of WorkTimeExtDriverLogEntry
     * @throws JsonParseException if json is not in the expected format or T
     */
    @Override
    public WorkTimeExtDriverLogEntry deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // Throws IllegalStateException from Gson if the element is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();

        WorkTimeExtDriverLogEntry workTimeEntry = new WorkTimeExtDriverLogEntry();
        workTimeEntry.setDriverId(mDriverId);
        // Order matters: the helper writes first, so any property it shares with a block below
        // ends with the value from that block.
        DriverLogEntryJsonAdapter.deserialize(jsonObject, workTimeEntry, context);

        // Typ
        {
            JsonElement jsonItem = jsonObject.get("Typ");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // getAsByte narrows out-of-range numbers instead of failing, so 200 arrives as
                // -56; Det and DefStatus below behave the same way.
                workTimeEntry.setType(jsonItem.getAsByte());
            }
        }

        // Det
        {
            JsonElement jsonItem = jsonObject.get("Det");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                workTimeEntry.setDetail(jsonItem.getAsByte());
            }
        }

        // StCo
        {
            JsonElement jsonItem = jsonObject.get("StCo");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                workTimeEntry.setStateCode(jsonItem.getAsInt());
            }
        }

        // Action
        {
            JsonElement jsonItem = jsonObject.get("Action");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                int action = jsonItem.getAsInt();
                workTimeEntry.getDriverLogEntryEdit().setEditAction(action);
            }
        }

        // EvtGUID
        {
            JsonElement jsonItem = jsonObject.get("EvtGUID");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // UUID.fromString throws IllegalArgumentException for a malformed value, and that
                // exception leaves deserialize unwrapped.
                workTimeEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(jsonItem.getAsString()));
            }
        }

        // EdtTime
        {
            JsonElement jsonItem = jsonObject.get("EdtTime");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Parsed by the DTDateTime adapter registered on the calling Gson, so the expected
                // text or object form is set there.
                DTDateTime dtDateTime = context.deserialize(jsonItem, DTDateTime.class);
                workTimeEntry.getDriverLogEntryEdit().setEditedTime(dtDateTime);
            }
        }

        // EdtBy
        {
            JsonElement jsonItem = jsonObject.get("EdtBy");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Read as a long so large ids are not truncated to int.
                long editedBySid = jsonItem.getAsLong();
                workTimeEntry.getDriverLogEntryEdit().setEditedBySid(editedBySid);
            }
        }

        // Status
        {
            JsonElement jsonItem = jsonObject.get("Status");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                int recordStatus = jsonItem.getAsInt();
                workTimeEntry.getDriverLogEntryEdit().setRecordStatus(recordStatus);
            }
        }

        // Reason
        {
            JsonElement jsonItem = jsonObject.get("Reason");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                workTimeEntry.getDriverLogEntryEdit().setRejectReason(jsonItem.getAsString());
            }
        }

        // Origin
        {
            JsonElement jsonItem = jsonObject.get("Origin");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                short recordOrigin = jsonItem.getAsShort();
                // Origin is stored on the ELD attributes, not the entry; getAsShort narrows, so
                // 40000 becomes -25536.
                workTimeEntry.getEldAttributes().setRecordOrigin(recordOrigin);
            }
        }

        // VehID
        {
            JsonElement jsonItem = jsonObject.get("VehID");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                workTimeEntry.setVehicleId(jsonItem.getAsString());
            }
        }

        // DriverComment
        {
            JsonElement jsonItem = jsonObject.get("DriverComment");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                workTimeEntry.setComment(jsonItem.getAsString());
            }
        }

        // DefStatus
        {
            JsonElement jsonItem = jsonObject.get("DefStatus");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                workTimeEntry.setDeferralStatus(jsonItem.getAsByte());
            }
        }

        // DefTime
        {
            JsonElement jsonItem = jsonObject.get("DefTime");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // DefTime is a short with range -32768..32767; a larger JSON number wraps instead
                // of failing.
                workTimeEntry.setDeferredTime(jsonItem.getAsShort());
            }
        }

        // LocTime
        {
            JsonElement jsonItem = jsonObject.get("LocTime");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                // LocTime is set on the entry itself, while RecSeq below goes to its ELD
                // attributes.
                DTDateTime dtDateTime = context.deserialize(jsonItem, DTDateTime.class);
                workTimeEntry.setLocalTime(dtDateTime);
            }
        }

        // RecSeq
        {
            JsonElement jsonItem = jsonObject.get("RecSeq");
            if ((jsonItem != null) && !jsonItem.isJsonNull()) {
                workTimeEntry.getEldAttributes().setRecordSequence(jsonItem.getAsShort());
            }
        }

        // Returned even if none of the keys in this class appeared.
        return workTimeEntry;
    }
}
