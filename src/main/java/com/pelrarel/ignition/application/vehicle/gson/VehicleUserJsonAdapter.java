/*
 * Converts VehicleUser objects to and from Gson JSON objects that use short key names. deserialize
 * starts from a new VehicleUser and sets a field only when its key is present and not JSON null,
 * so missing keys leave the VehicleUser defaults. serialize always writes all six keys. The
 * account type is stored as one character, 'S' for NON_DRIVER and 'D' otherwise. The drive segment
 * start is read back through the Gson context, so a DTDateTime adapter registered on the same Gson
 * instance decides how that value is parsed.
 */
package com.pelrarel.ignition.application.vehicle.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.application.vehicle.util.VehicleUser;

import java.lang.reflect.Type;

/**
 * Custom serializer/deserializer for VehicleUser objects
 *
 */
public class VehicleUserJsonAdapter implements JsonDeserializer<VehicleUser>, JsonSerializer<VehicleUser>
{
    /**
     * These keys are the stored JSON format for both directions, so renaming one stops previously
     * written JSON from being read back into that field.
     */
    private static final String LAST_NAME = "Last";
    private static final String FIRST_NAME = "First";
    private static final String DRIVER_ID = "ID";
    private static final String DRIVER_SID = "SID";
    private static final String ACCOUNT_TYPE = "Account";
    private static final String DRIVE_TIME = "DriveTime";

    public VehicleUserJsonAdapter()
    {

    }

    @Override
    public VehicleUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // Gson throws if the element is not a JSON object, so a user must always be written as an
        // object.
        JsonObject jsonObject = json.getAsJsonObject();
        VehicleUser vehicleUser = new VehicleUser();

        final JsonElement jsonLastName = jsonObject.get(LAST_NAME);
        if (jsonLastName != null && !jsonLastName.isJsonNull())
        {
            vehicleUser.setLastName(jsonLastName.getAsString());
        }

        final JsonElement jsonFirstName = jsonObject.get(FIRST_NAME);
        if (jsonFirstName != null && !jsonFirstName.isJsonNull() )
        {
            vehicleUser.setFirstName(jsonFirstName.getAsString());
        }

        final JsonElement jsonUsername = jsonObject.get(DRIVER_ID);
        if (jsonUsername != null && !jsonUsername.isJsonNull())
        {
            vehicleUser.setUsername(jsonUsername.getAsString());
        }

        final JsonElement jsonUserSid = jsonObject.get(DRIVER_SID);
        if (jsonUserSid != null && !jsonUserSid.isJsonNull())
        {
            vehicleUser.setUserSid(jsonUserSid.getAsLong());
        }

        final JsonElement jsonAccountType = jsonObject.get(ACCOUNT_TYPE);
        if (jsonAccountType != null && !jsonAccountType.isJsonNull())
        {
            // Only a leading 'S' maps to NON_DRIVER; 'D' or any other first character becomes
            // DRIVER.
            if (jsonAccountType.getAsCharacter() == 'S')
            {
                vehicleUser.setAccountType(IUser.AccountType.NON_DRIVER);
            }
            else
            {
                vehicleUser.setAccountType(IUser.AccountType.DRIVER);
            }
        }

        JsonElement jsonDriveTime = jsonObject.get(DRIVE_TIME);
        if (jsonDriveTime != null && !jsonDriveTime.isJsonNull())
        {
            // Parsing is delegated to the context, so the text written by serialize must match
            // what the registered DTDateTime deserializer accepts.
            vehicleUser.setDriveSegmentStart( context.<DTDateTime> deserialize( jsonDriveTime, DTDateTime.class ));
        }

        return vehicleUser;
    }

    @Override
    public JsonElement serialize(VehicleUser src, Type typeOfSrc, JsonSerializationContext context)
    {
        JsonObject obj = new JsonObject();
        // A null last name, first name or username is written as JSON null, which deserialize
        // skips, so that field keeps its default on reading.
        obj.addProperty(LAST_NAME, src.getLastName());
        obj.addProperty(FIRST_NAME, src.getFirstName());
        obj.addProperty(DRIVER_ID, src.getUsername());
        obj.addProperty(DRIVER_SID, src.getUserSid());

        // Every account type other than NON_DRIVER is written as 'D', which matches the read side,
        // where any non-'S' character gives DRIVER.
        if (src.getAccountType() == IUser.AccountType.NON_DRIVER)
        {
            obj.addProperty(ACCOUNT_TYPE, 'S');
        }
        else
        {
            obj.addProperty(ACCOUNT_TYPE, 'D');
        }


        // A null start is written as JSON null, which deserialize skips.
        final DTDateTime driveSegmentStart = src.getDriveSegmentStart();
        obj.addProperty( DRIVE_TIME, driveSegmentStart == null ? null : String.valueOf(driveSegmentStart));

        return obj;
    }

}
