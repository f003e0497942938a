/*
 * Rebuilds a login or logout log entry from one JSON object for the driver id fixed at
 * construction. The shared DriverLogEntryJsonAdapter.deserialize fills the base fields. Eight
 * optional keys then set the action, duration, co-driver flag, odometer, platform, OS text,
 * primary driver and state code. Missing or JSON null keys leave the entry's defaults untouched.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.LoginLogoutDriverLogEntry;

import java.lang.reflect.Type;

public class LoginLogoutJsonAdapter implements JsonDeserializer<LoginLogoutDriverLogEntry>
{
    private String mDriverId;

    public LoginLogoutJsonAdapter(String driverId)
    {
        mDriverId = driverId;
    }

    @Override
    public LoginLogoutDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();
        LoginLogoutDriverLogEntry loginLogout = new LoginLogoutDriverLogEntry();
        loginLogout.setDriverId(mDriverId);
        DriverLogEntryJsonAdapter.deserialize(jsonObject, loginLogout, context);

        // action
        JsonElement element = jsonObject.get("LogFlag");
        if (element != null && !element.isJsonNull())
        {
            // LogFlag is copied as a plain int with no range check, and its meaning is left to
            // LoginLogoutDriverLogEntry.
            int loginLogoutAction = element.getAsInt();
            loginLogout.setAction(loginLogoutAction);
        }

        // duration
        element = jsonObject.get("Dur");
        if (element != null && !element.isJsonNull())
        {
            short duration = element.getAsShort();
            loginLogout.setDuration(duration);
        }

        // isCoDriver
        element = jsonObject.get("IsCoDriver");
        if (element != null && !element.isJsonNull())
        {
            // The byte is reduced to a boolean, so any nonzero value, such as 2, marks the entry
            // as a co-driver login.
            loginLogout.setCoDriver(element.getAsByte() != 0);
        }

        // odometer reading
        element = jsonObject.get("Odo");
        if (element != null && !element.isJsonNull())
        {
            double odometerReading = element.getAsDouble();
            loginLogout.setOdometer(odometerReading);
        }

        // platform type
        element = jsonObject.get("Ptfm");
        if (element != null && !element.isJsonNull())
        {
            // Ptfm must be a number, or a numeric string, that fits a byte; a non-numeric string
            // throws NumberFormatException out of deserialize.
            byte platformType = element.getAsByte();
            loginLogout.setPlatformType(platformType);
        }

        // os info
        element = jsonObject.get("OS");
        if (element != null && !element.isJsonNull())
        {
            String osInfo = element.getAsString();
            loginLogout.setOsInfo(osInfo);
        }

        // primary driver id
        element = jsonObject.get("PdrId");
        if (element != null && !element.isJsonNull())
        {
            String primaryDriverId = element.getAsString();
            // PdrId is stored as text in its own field, apart from the driver id set from the
            // constructor.
            loginLogout.setPrimaryDriver(primaryDriverId);
        }

        // state code
        element = jsonObject.get("StCo");
        if (element != null && !element.isJsonNull())
        {
            loginLogout.setStateCode(element.getAsInt());
        }

        return loginLogout;
    }
}
