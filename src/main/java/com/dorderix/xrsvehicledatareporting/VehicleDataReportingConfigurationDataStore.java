/*
 * Stores one ConfigurationData snapshot as flat key-value pairs in a private SharedPreferences
 * file and rebuilds it on request. putConfigurationData flattens the status, the three monitoring
 * flags and the equipment profile with its two speed thresholds into one editor batch.
 * getConfigurationData reads each key back into freshly built model objects, using -1, an empty
 * string or false for any key not present. isEnabled reads only the three monitoring flags, and
 * clear wipes the whole file so later reads fall back to those defaults.
 */
package com.dorderix.xrsvehicledatareporting;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderix.xrsvehicledatareporting.api.data.model.ConfigurationData;
import com.dorderix.xrsvehicledatareporting.api.data.model.EquipmentProfileData;
import com.dorderix.xrsvehicledatareporting.api.data.model.SpeedThreshold;
import com.dorderix.xrsvehicledatareporting.api.data.model.StatusData;

/**
 * This class is responsible for reading and writing the vehicle data reporting configuration
 * into shared preferences.
 */
public class VehicleDataReportingConfigurationDataStore
{
    /**
     * Returned for string keys that were never written, so reads give an empty string rather than
     * null.
     */
    static final String EMPTY_STRING = "";
    static final String PERFMON_CONFIG_PREFERENCES = "PerformanceMonitoringPreferences";

    /**
     * The key strings identify the stored values; renaming one leaves data saved under the old
     * name unread, and it comes back as its default.
     */
    static final String KEY_ENABLE_MOBILE_SPEEDING_ALERTS = "ENABLE_MOBILE_SPEEDING_ALERTS";
    static final String KEY_MOBILE_SPEEDING_MAX_REPEATS = "MOBILE_SPEEDING_MAX_REPEATS";
    static final String KEY_MOBILE_SPEEDING_REPEAT_INTERVAL = "MOBILE_SPEEDING_REPEAT_INTERVAL";

    static final String KEY_PERFMON_ENABLED = "PERFMON_ENABLED";
    static final String KEY_CDS_ENABLED = "CDS_ENABLED";
    static final String KEY_FAULTMON_ENABLED = "FAULTMON_ENABLED";
    static final String KEY_STATUS_CODE = "STATUS_CODE";
    static final String KEY_IDENTIFIER = "IDENTIFIER";
    static final String KEY_ENTITY = "ENTITYKEY";
    static final String KEY_VERSION = "VERSION";
    static final String KEY_OVER_SPEED_THRESHOLD_SPEED_UNIT = "OVER_SPEED_THRESHOLD_SPEED_UNIT";
    static final String KEY_OVER_SPEED_THRESHOLD_UNIT = "OVER_SPEED_THRESHOLD_UNIT";
    static final String KEY_OVER_SPEED_THRESHOLD_VALUE = "OVER_SPEED_THRESHOLD_VALUE";
    static final String KEY_OVER_SPEED_DURATION = "OVER_SPEED_DURATION";

    static final String KEY_EXCESSIVE_THRESHOLD_SPEED_UNIT = "EXCESSIVE_THRESHOLD_SPEED_UNIT";
    static final String KEY_EXCESSIVE_THRESHOLD_UNIT = "EXCESSIVE_THRESHOLD_UNIT";
    static final String KEY_EXCESSIVE_THRESHOLD_VALUE = "EXCESSIVE_THRESHOLD_VALUE";
    static final String KEY_EXCESSIVE_DURATION = "EXCESSIVE_DURATION";

    /**
     * Fallbacks for absent numeric keys, so a never-stored unit, duration or threshold value reads
     * as -1 rather than 0.
     */
    static final Long DEFAULT_LONG = -1L;
    static final int DEFAULT_INT = -1;
    static final Float DEFAULT_FLOAT = -1.0f;
    /**
     * Every monitoring and alert flag reads as off until a configuration has been stored.
     */
    static final boolean ENABLED_DEFAULT = false;

    private final SharedPreferences mSharedPreferences;

    VehicleDataReportingConfigurationDataStore(final Context context)
    {
        // MODE_PRIVATE limits the file to this app, and every read and write in this class goes
        // through this one preferences file.
        mSharedPreferences = context.getSharedPreferences(PERFMON_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Writes the equipment profile data and the status to shared preferences.
     *
     * @param configData configuration data to store.
     */
    void putConfigurationData(final ConfigurationData configData)
    {
        // All values go into one editor and are applied together. The equipment profile, both of
        // its thresholds and the status must be non-null; a NullPointerException from any of these
        // getters leaves before apply(), so nothing from this call is stored.
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_PERFMON_ENABLED, configData.isPerformanceMonitoringEnabled());
        editor.putBoolean(KEY_FAULTMON_ENABLED, configData.isFaultMonitoringEnabled());
        editor.putBoolean(KEY_CDS_ENABLED, configData.isCompressedDataSetMessageEnabled());
        editor.putString(KEY_IDENTIFIER, configData.getEquipmentProfile().getId());
        editor.putInt(KEY_ENTITY, configData.getEquipmentProfile().getEntityKey());
        editor.putString(KEY_VERSION, configData.getEquipmentProfile().getVersion());
        editor.putString(KEY_OVER_SPEED_THRESHOLD_SPEED_UNIT, configData.getEquipmentProfile().getOverSpeedThreshold().getSpeedUnit());
        editor.putInt(KEY_OVER_SPEED_THRESHOLD_UNIT, configData.getEquipmentProfile().getOverSpeedThreshold().getUnit());
        editor.putFloat(KEY_OVER_SPEED_THRESHOLD_VALUE, configData.getEquipmentProfile().getOverSpeedThreshold().getValue());
        editor.putInt(KEY_OVER_SPEED_DURATION, configData.getEquipmentProfile().getOverSpeedMinimumDuration());
        editor.putString(KEY_EXCESSIVE_THRESHOLD_SPEED_UNIT, configData.getEquipmentProfile().getExcessiveOverSpeedThreshold().getSpeedUnit());
        editor.putInt(KEY_EXCESSIVE_THRESHOLD_UNIT, configData.getEquipmentProfile().getExcessiveOverSpeedThreshold().getUnit());
        editor.putFloat(KEY_EXCESSIVE_THRESHOLD_VALUE, configData.getEquipmentProfile().getExcessiveOverSpeedThreshold().getValue());
        editor.putInt(KEY_EXCESSIVE_DURATION, configData.getEquipmentProfile().getExcessiveOverSpeedMinimumDuration());
        editor.putInt(KEY_STATUS_CODE, configData.getStatus().getStatusCode());
        editor.putBoolean(KEY_ENABLE_MOBILE_SPEEDING_ALERTS, configData.getEquipmentProfile().areMobileSpeedingAlertsEnabled());
        editor.putInt(KEY_MOBILE_SPEEDING_MAX_REPEATS, configData.getEquipmentProfile().getMobileSpeedingAlertMaxRepeats());
        editor.putInt(KEY_MOBILE_SPEEDING_REPEAT_INTERVAL, configData.getEquipmentProfile().getMobileSpeedingAlertRepeatInterval());
        // apply() updates the in-memory values at once and writes the file in the background, so
        // an immediate getConfigurationData already sees the new values even though the disk write
        // may not have finished.
        editor.apply();
    }

    /**
     * Gets all equipment profile data and status code from the shared preferences.
     *
     * @return Configuration Data with the equipment profile data and the status
     */
    ConfigurationData getConfigurationData()
    {
        // Builds a new object graph on every call, so callers can change the result without
        // touching the stored values or another caller's copy.
        final ConfigurationData configData = new ConfigurationData();
        final EquipmentProfileData equipProfileData = new EquipmentProfileData();
        final SpeedThreshold threshold = new SpeedThreshold();
        final SpeedThreshold excessiveThreshold = new SpeedThreshold();
        final StatusData statusData = new StatusData();

        // On an empty store all three flags read false, which is also why isEnabled then returns
        // false.
        configData.setPerformanceMonitoringEnabled(mSharedPreferences.getBoolean(KEY_PERFMON_ENABLED, ENABLED_DEFAULT));
        configData.setFaultMonitoringEnabled(mSharedPreferences.getBoolean(KEY_FAULTMON_ENABLED, ENABLED_DEFAULT));
        configData.setCompressedDataSetMessageEnabled(mSharedPreferences.getBoolean(KEY_CDS_ENABLED, ENABLED_DEFAULT));

        // Example with nothing stored: id and version come back as empty strings, entity key as
        // -1, and both thresholds have speed unit empty, unit -1 and value -1.0.
        equipProfileData.setId(mSharedPreferences.getString(KEY_IDENTIFIER, EMPTY_STRING));
        equipProfileData.setEntityKey(mSharedPreferences.getInt(KEY_ENTITY, DEFAULT_INT));
        equipProfileData.setVersion(mSharedPreferences.getString(KEY_VERSION, EMPTY_STRING));
        threshold.setSpeedUnit(mSharedPreferences.getString(KEY_OVER_SPEED_THRESHOLD_SPEED_UNIT, EMPTY_STRING));
        threshold.setUnit(mSharedPreferences.getInt(KEY_OVER_SPEED_THRESHOLD_UNIT, DEFAULT_INT));
        threshold.setValue(mSharedPreferences.getFloat(KEY_OVER_SPEED_THRESHOLD_VALUE, DEFAULT_FLOAT));
        equipProfileData.setOverSpeedThreshold(threshold);
        equipProfileData.setOverSpeedMinimumDuration(mSharedPreferences.getInt(KEY_OVER_SPEED_DURATION, DEFAULT_INT));
        excessiveThreshold.setSpeedUnit(mSharedPreferences.getString(KEY_EXCESSIVE_THRESHOLD_SPEED_UNIT, EMPTY_STRING));
        excessiveThreshold.setUnit(mSharedPreferences.getInt(KEY_EXCESSIVE_THRESHOLD_UNIT, DEFAULT_INT));
        excessiveThreshold.setValue(mSharedPreferences.getFloat(KEY_EXCESSIVE_THRESHOLD_VALUE, DEFAULT_FLOAT));
        equipProfileData.setExcessiveOverSpeedThreshold(excessiveThreshold);
        equipProfileData.setExcessiveOverSpeedMinimumDuration(mSharedPreferences.getInt(KEY_EXCESSIVE_DURATION, DEFAULT_INT));
        equipProfileData.setEnableMobileSpeedingAlerts(mSharedPreferences.getBoolean(KEY_ENABLE_MOBILE_SPEEDING_ALERTS, ENABLED_DEFAULT));
        equipProfileData.setMobileSpeedingAlertMaxRepeats(mSharedPreferences.getInt(KEY_MOBILE_SPEEDING_MAX_REPEATS, DEFAULT_INT));
        equipProfileData.setMobileSpeedingAlertRepeatInterval(mSharedPreferences.getInt(KEY_MOBILE_SPEEDING_REPEAT_INTERVAL, DEFAULT_INT));

        // A status code of -1 means no configuration has been stored since the last clear.
        statusData.setStatusCode(mSharedPreferences.getInt(KEY_STATUS_CODE, DEFAULT_INT));
        configData.setStatus(statusData);

        configData.setEquipmentProfile(equipProfileData);

        return configData;
    }

    /**
     * True when any of the three monitoring flags is stored as true; evaluation stops at the first
     * true, e.g. performance monitoring false and compressed data set true returns true without
     * reading the fault flag. The mobile speeding alert flag is not considered.
     */
    public boolean isEnabled()
    {
        return mSharedPreferences.getBoolean(KEY_PERFMON_ENABLED, ENABLED_DEFAULT) ||
               mSharedPreferences.getBoolean(KEY_CDS_ENABLED, ENABLED_DEFAULT) ||
               mSharedPreferences.getBoolean(KEY_FAULTMON_ENABLED, ENABLED_DEFAULT);
    }

    public void clear()
    {
        // Removes every key in this preferences file, not only the ones named here, so later reads
        // return the defaults and isEnabled returns false.
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
