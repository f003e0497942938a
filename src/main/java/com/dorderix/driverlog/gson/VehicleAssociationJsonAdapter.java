/*
 * Turns one JSON object into a VehicleAssociationDriverLogEntry for the driver fixed at
 * construction. The entry is created and given that driver id. It then goes to
 * DriverLogEntryJsonAdapter.deserialize for the fields that helper fills, and after that the keys
 * below are copied one by one onto the entry or its DriverLogEntryEdit. Every key is optional: a
 * missing key or a JSON null leaves the property as the constructor or the shared helper left it.
 * Apart from the driver id the adapter keeps no state between calls, so one instance can build
 * many entries for the same driver.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.VehicleAssociationDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * VehicleAssociation Gson adapter class
 */
public class VehicleAssociationJsonAdapter implements JsonDeserializer<VehicleAssociationDriverLogEntry> {

    /**
     * Driver id set on every entry this adapter builds, before the shared helper runs; it comes
     * from the constructor, not from the keys read in this class.
     */
    private final String mDriverId;

    /**
     * VehicleAssociationJsonAdapter constructor
     * @param driverId Identifies the driver for the log entry
     */
    public VehicleAssociationJsonAdapter(final String driverId) {
        mDriverId = driverId;
    }

    /**
     * Helper method for deserialization
     *
     * @param json Json element
     * @param typeOfT Type of T
     * @param context Context that is provided by deserialize() to deserialize an object of type T
     * @return Instance of VehicleAssociationDriverLogEntry
     * @throws JsonParseException if json is not in the expected format or T
     */
    @Override
    public VehicleAssociationDriverLogEntry deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // Gson throws IllegalStateException here when the element is not a JSON object, such as an
        // array or a bare number, before any entry is built.
        JsonObject jsonObject = json.getAsJsonObject();

        VehicleAssociationDriverLogEntry assocEntry = new VehicleAssociationDriverLogEntry();
        assocEntry.setDriverId(mDriverId);
        // The shared helper runs before the specific keys, so if a block below writes a property
        // the helper also wrote, the value from the block below wins.
        DriverLogEntryJsonAdapter.deserialize(jsonObject, assocEntry, context);

        // Odo
        {
            JsonElement jsonItem = jsonObject.get("Odo");
            // get returns null for an absent key and JsonNull for an explicit null, and both are
            // skipped, so {"Odo": null} and {} both leave the odometer untouched; every block
            // below uses the same guard.
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setOdometer(jsonItem.getAsFloat());
            }
        }

        // OSF
        {
            JsonElement jsonItem = jsonObject.get("OSF");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // getAsByte accepts a number or a numeric string; a JSON number outside -128..127
                // is narrowed rather than rejected, so 300 arrives as 44.
                assocEntry.setOdometerSource(jsonItem.getAsByte());
            }
        }

        // VAMthd
        {
            JsonElement jsonItem = jsonObject.get("VAMthd");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setAssociationMethod(jsonItem.getAsByte());
            }
        }

        // VATyp
        {
            JsonElement jsonItem = jsonObject.get("VATyp");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setAssociationType(jsonItem.getAsByte());
            }
        }

        // Mloc
        {
            JsonElement jsonItem = jsonObject.get("Mloc");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setManualLocation(jsonItem.getAsString());
            }
        }

        // StCo
        {
            JsonElement jsonItem = jsonObject.get("StCo");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setStateCode(jsonItem.getAsInt());
            }
        }

        // VATime
        {
            JsonElement jsonItem = jsonObject.get("VATime");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // The time is decoded by whichever adapter the calling Gson instance has for
                // DTDateTime, so the accepted format is decided there, not here.
                assocEntry.setVehAssocTime((DTDateTime) context.deserialize(jsonItem, DTDateTime.class));
            }
        }

        // VAOdo
        {
            JsonElement jsonItem = jsonObject.get("VAOdo");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setVehAssocOdometer(jsonItem.getAsFloat());
            }
        }

        // Status
        {
            JsonElement jsonItem = jsonObject.get("Status");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                int status = jsonItem.getAsInt();
                assocEntry.getDriverLogEntryEdit().setRecordStatus(status);
            }
        }

        // Reason
        {
            JsonElement jsonItem = jsonObject.get("Reason");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.getDriverLogEntryEdit().setRejectReason(jsonItem.getAsString());
            }
        }

        // EvtGUID
        {
            JsonElement jsonItem = jsonObject.get("EvtGUID");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // UUID.fromString throws IllegalArgumentException on text not in the 8-4-4-4-12
                // hex form; it is not wrapped in JsonParseException, so it leaves this method as
                // is.
                assocEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(jsonItem.getAsString()));
            }
        }

        // Action
        {
            JsonElement jsonItem = jsonObject.get("Action");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                int action = jsonItem.getAsInt();
                assocEntry.getDriverLogEntryEdit().setEditAction(action);
            }
        }

        // EdtTime
        {
            JsonElement jsonItem = jsonObject.get("EdtTime");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                // Unlike the edit fields above, the edited time is set on the entry itself rather
                // than on its DriverLogEntryEdit.
                assocEntry.setEditedTime((DTDateTime) context.deserialize(jsonItem, DTDateTime.class));
            }
        }

        // DTSTransactId
        {
            JsonElement jsonItem = jsonObject.get("DTSTransactId");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setDdaTransactionId(jsonItem.getAsString());
            }
        }

        // DTSCoDriverId
        {
            JsonElement jsonItem = jsonObject.get("DTSCoDriverId");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                assocEntry.setDdaDriver2Id(jsonItem.getAsString());
            }
        }

        // DTSApproval (driver 1)
        {
            JsonElement jsonItem = jsonObject.get("DTSApproval");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                short approvalState = jsonItem.getAsShort();
                // The second argument picks the driver slot, 1 here and 2 for DTSCoApproval below,
                // so the two keys fill separate approvals and either may be absent; getAsShort
                // narrows, so 70000 would arrive as 4464.
                assocEntry.setDdaDriverApproval(approvalState, 1);
            }
        }

        // DTSCoApproval (driver 2)
        {
            JsonElement jsonItem = jsonObject.get("DTSCoApproval");
            if((jsonItem != null) && !jsonItem.isJsonNull()) {
                short approvalState = jsonItem.getAsShort();
                assocEntry.setDdaDriverApproval(approvalState, 2);
            }
        }

        // The entry is returned even when none of the keys above was present.
        return assocEntry;
    }


}
