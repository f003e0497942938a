/*
 * Builds a YardMoveDriverLogEntry from one JSON object for the driver given at construction. The
 * driver id is set and DriverLogEntryJsonAdapter.deserialize fills the fields it handles. Each key
 * below is then copied to one of four places: the entry itself, its DriverLogEntryEdit, its ELD
 * attributes or its RODS attributes. Every key is optional, and a JSON null counts as absent. The
 * integer keys Malfunction and Diagnostic become booleans; the other values keep the numeric type
 * their getAs call returns.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.YardMoveDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 *  Gson deserialization adapter to process Yard Move Log Entries.
 */
public class YardMoveJsonAdapter implements JsonDeserializer<YardMoveDriverLogEntry> {

    /**
     * Driver id put on each entry before the shared helper runs; it comes from the constructor,
     * not from the keys read below.
     */
    private String mDriverId;

    /**
     * YardMoveJsonAdapter constructor
     * @param driverId Identifies the driver for the log entry
     */
    public YardMoveJsonAdapter(final String driverId) {
        mDriverId = driverId;
    }

    /***
     * Builds a Yard Move Log Entry from the base entry fields and its edit,
     * ELD and RODS attributes.
     *
     * @param json JsonElement containing the data
     * @param typeOfT Yard Move Log Entry Type
     * @param context Gson parsing context
     * @return An instance of Yard Move Log Entry
     * @throws com.google.gson.JsonParseException
     */
    @Override
    public YardMoveDriverLogEntry deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // Gson throws IllegalStateException here if the element is an array, primitive or null
        // instead of an object.
        JsonObject jsonObject = json.getAsJsonObject();

        YardMoveDriverLogEntry yardMoveEntry = new YardMoveDriverLogEntry();
        yardMoveEntry.setDriverId(mDriverId);
        // The helper fills its fields before the keys below are read, so a key below that sets the
        // same property overrides the helper's value.
        DriverLogEntryJsonAdapter.deserialize(jsonObject, yardMoveEntry, context);

        // Action
        {
            JsonElement jsonItem = jsonObject.get("Action");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // getAsInt takes a number or a numeric string like "2"; other text throws
                // NumberFormatException.
                int action = jsonItem.getAsInt();
                yardMoveEntry.getDriverLogEntryEdit().setEditAction(action);
            }
        }

        // EvtGUID
        {
            JsonElement jsonItem = jsonObject.get("EvtGUID");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // A string that is not a valid UUID makes UUID.fromString throw
                // IllegalArgumentException, not JsonParseException.
                yardMoveEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(jsonItem.getAsString()));
            }
        }

        // EdtTime
        {
            JsonElement jsonItem = jsonObject.get("EdtTime");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Delegates to the DTDateTime adapter registered on the calling Gson instance.
                DTDateTime dtDateTime = context.deserialize(jsonItem, DTDateTime.class);
                yardMoveEntry.getDriverLogEntryEdit().setEditedTime(dtDateTime);
            }
        }

        // EdtBy
        {
            JsonElement jsonItem = jsonObject.get("EdtBy");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Kept as a long so values beyond the int range survive.
                long editedBySid = jsonItem.getAsLong();
                yardMoveEntry.getDriverLogEntryEdit().setEditedBySid(editedBySid);
            }
        }

        // LocTime
        {
            JsonElement jsonItem = jsonObject.get("LocTime");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                DTDateTime dtDateTime = context.deserialize(jsonItem, DTDateTime.class);
                // Here the local time goes to the ELD attributes, together with the record
                // sequence below, not to the entry itself.
                yardMoveEntry.getEldAttributes().setLocalTime(dtDateTime);
            }
        }

        // RecSeq
        {
            JsonElement jsonItem = jsonObject.get("RecSeq");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                yardMoveEntry.getEldAttributes().setRecordSequence(jsonItem.getAsShort());
            }
        }

        // Location
        {
            JsonElement jsonItem = jsonObject.get("Location");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                String location = jsonItem.getAsString();
                yardMoveEntry.setLocation(location);
            }
        }

        // Odo
        {
            JsonElement jsonItem = jsonObject.get("Odo");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Read as a double, so fractional readings such as 12.5 are kept; a numeric string
                // is also accepted.
                yardMoveEntry.getEldAttributes().setOdometerMiles(jsonItem.getAsDouble());
            }
        }

        // VehID
        {
            JsonElement jsonItem = jsonObject.get("VehID");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                yardMoveEntry.getEldAttributes().setVehicleId(jsonItem.getAsString());
            }
        }

        // Status
        {
            JsonElement jsonItem = jsonObject.get("Status");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                int recordStatus = jsonItem.getAsInt();
                yardMoveEntry.getDriverLogEntryEdit().setRecordStatus(recordStatus);
            }
        }

        // Reason
        {
            JsonElement jsonItem = jsonObject.get("Reason");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                yardMoveEntry.getDriverLogEntryEdit().setRejectReason(jsonItem.getAsString());
            }
        }

        // EvtCode
        {
            JsonElement jsonItem = jsonObject.get("EvtCode");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                yardMoveEntry.getEldAttributes().setEventCode(jsonItem.getAsInt());
            }
        }

        // Origin
        {
            JsonElement jsonItem = jsonObject.get("Origin");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                int recordOrigin = jsonItem.getAsInt();
                // Origin is read as an int here and passed to the ELD attributes unchanged.
                yardMoveEntry.getEldAttributes().setRecordOrigin(recordOrigin);
            }
        }

        // Comment
        {
            JsonElement jsonItem = jsonObject.get("Comment");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // The Comment key fills the entry's log edit comment; SCComment1 and SCComment2 at
                // the end fill two other comment fields.
                yardMoveEntry.setLogEditComment(jsonItem.getAsString());
            }
        }

        // Miles
        {
            JsonElement jsonItem = jsonObject.get("Miles");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Miles and Hours are read as floats into the RODS attributes; Distance below is
                // read as a short.
                yardMoveEntry.getRodsAttributes().setMilesSinceEngineOn(jsonItem.getAsFloat());
            }
        }

        // Hours
        {
            JsonElement jsonItem = jsonObject.get("Hours");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                yardMoveEntry.getRodsAttributes().setHoursSinceEngineOn(jsonItem.getAsFloat());
            }
        }

        // Distance
        {
            JsonElement jsonItem = jsonObject.get("Distance");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // getAsShort narrows, so a JSON value of 70000 would arrive as 4464.
                yardMoveEntry.getRodsAttributes().setMileSinceLastValidCoordinate(jsonItem.getAsShort());
            }
        }

        // Malfunction
        {
            JsonElement jsonItem = jsonObject.get("Malfunction");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Any non-zero number counts as true: 0 gives false, while 1 or -1 give true. A
                // JSON true or false is not numeric, so getAsInt throws NumberFormatException on
                // it.
                yardMoveEntry.getRodsAttributes().setMalfunction(jsonItem.getAsInt() != 0);
            }
        }

        // Diagnostic
        {
            JsonElement jsonItem = jsonObject.get("Diagnostic");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Same rule as Malfunction: zero is false, any other integer is true.
                yardMoveEntry.getRodsAttributes().setDiagnostic(jsonItem.getAsInt() != 0);
            }
        }

        // Checksum
        {
            JsonElement jsonItem = jsonObject.get("Checksum");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Checksum is stored as a short, so numbers outside -32768..32767 wrap around.
                yardMoveEntry.getRodsAttributes().setEventDataCheck(jsonItem.getAsShort());
            }
        }

        // VIAcc
        {
            JsonElement jsonItem = jsonObject.get("VIAcc");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // getAsByte narrows, so values outside -128..127 wrap; 200 becomes -56.
                yardMoveEntry.getEldAttributes().setVehicleInfoAccuracy(jsonItem.getAsByte());
            }
        }

        // EngHours
        {
            JsonElement jsonItem = jsonObject.get("EngHours");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Engine hours are read as a double and go to the ELD attributes, not the RODS
                // attributes.
                yardMoveEntry.getEldAttributes().setEngineHours(jsonItem.getAsDouble());
            }
        }

        // SCComment1
        {
            JsonElement jsonItem = jsonObject.get("SCComment1");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // The two SC comments are read independently; either may be present without the
                // other.
                yardMoveEntry.setYardMoveCommentOne(jsonItem.getAsString());

            }
        }

        // SCComment2
        {
            JsonElement jsonItem = jsonObject.get("SCComment2");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                yardMoveEntry.setYardMoveCommentTwo(jsonItem.getAsString());

            }
        }

        // The entry is returned whether or not any yard-move key was present.
        return yardMoveEntry;
    }
}
