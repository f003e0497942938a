/*
 * Stores and reads one setting string per driver in the record store, under the key prefix
 * followed by the driver name. Saving writes the given local setting as the record's only entry:
 * it overwrites an existing record or appends to start a new one. Reading takes the record's first
 * entry and keeps the part before the first '/' as the local setting. A new instance loads its
 * local setting right away in the constructor.
 */
package com.pelrarel.ignition.application.setting.model;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class DriverSettings
{
    private static final String LOG_TAG = "DriverSettings";

    public static final String SFN_FLEET = "DriverSettings";
    public static final String RECORD_KEY_DRIVER_SETTING = "Driver_setting_";

    private String mLocal;

    public DriverSettings(String driverName)
    {
        readDriverSetting(driverName);
    }

    public boolean readDriverSetting(String driverName)
    {

        // Reset first so a driver with no stored setting ends up with an empty local setting
        // rather than a value left from an earlier read.
        mLocal = "";

        boolean result = false;

        String driverSetting = getDriverSetting(driverName);
        if (StringUtils.isEmpty(driverSetting) == false)
        {
            // Only the first '/'-separated piece is used; a stored "abc/def" makes the local
            // setting "abc".
            String[] settings = StringUtils.split(driverSetting, '/');
            if (settings.length >= 1)
            {
                setLocalSetting(settings[0]);
            }
            // True only means a non-empty string was stored, even when splitting yields no piece.
            result = true;
        }

        return result;
    }

    public synchronized String getDriverSetting(String driverName)
    {
        if (StringUtils.isEmpty(driverName))
        {
            return null;
        }

        RecStoreUtils recStore = RecStoreUtils.getInstance(IgnitionApp.getContext());
        List<String> customStates = recStore.readTextStorage(RECORD_KEY_DRIVER_SETTING + driverName);
        // No record, or a record with no entries, gives null, the same as an empty driver name.
        if (customStates == null || customStates.size() == 0)
        {
            return null;
        }

        return customStates.get(0);
    }

    public synchronized static boolean checkDriverSetting(String userName)
    {
        RecStoreUtils recStore = RecStoreUtils.getInstance(IgnitionApp.getContext());
        return recStore.getNumRecords(RECORD_KEY_DRIVER_SETTING + userName) > 0;
    }

    public static String generateDriverSettingString(String driverName, String localSetting)
    {
        if (StringUtils.isEmpty(driverName))
        {
            return null;
        }

        return localSetting;
    }

    public synchronized static boolean saveDriverSetting(String driverName, String localSetting)
    {
        String driverSettingString = generateDriverSettingString(driverName, localSetting);
        // An empty driver name, which makes the generated string null, or an empty local setting
        // stops the save here with false and nothing written.
        if (StringUtils.isEmpty(driverSettingString))
        {
            return false;
        }

        String key = RECORD_KEY_DRIVER_SETTING + driverName;
        try
        {
            // An existing record is overwritten with a one-entry list so it keeps a single value;
            // with no record yet the value is appended, which creates it.
            if (checkDriverSetting(driverName))
            {
                List<String> customStates = new ArrayList<String>();
                customStates.add(driverSettingString);
                RecStoreUtils.getInstance(IgnitionApp.getContext()).writeTextStorage(key, customStates);
            }
            else
            {
                RecStoreUtils.getInstance(IgnitionApp.getContext()).appendToTextStorage(key, driverSettingString);
            }
        }
        catch (Exception e)
        {
            // Any failure from the record store is logged under the settings module and reported
            // as false instead of thrown.
            SysLog.error(SysLog.SL_MODULE_SETTINGS, SFN_FLEET, "saveDriverSetting", e);
            return false;
        }

        return true;
    }

    public String getLocalSetting()
    {
        return mLocal;
    }

    public void setLocalSetting(String local)
    {
        mLocal = local;
    }

}
