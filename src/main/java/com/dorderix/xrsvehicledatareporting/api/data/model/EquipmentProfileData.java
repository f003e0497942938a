/*
 * Holds the speeding rules of one equipment profile, as Gson parses them from the EquipmentProfile
 * object. These are overspeed and excessive-overspeed thresholds with minimum durations, an id, an
 * entity key, a version, and mobile speeding alert settings. createEmptyEquipmentDataProfile
 * builds a placeholder with -1 numbers, empty strings and alerts off. A parsed profile with
 * missing keys differs from it: its ints stay 0, its booleans false and its thresholds null.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class EquipmentProfileData
{
    private static final String EMPTY_STRING = "";
    private static final int DEFAULT_INT = -1;
    /**
     * Boxed Float, so it is unboxed to -1.0f when passed to setValue(float).
     */
    private static final Float DEFAULT_FLOAT = -1.0f;

    @SerializedName("Identifier")
    private String mId;

    /**
     * 0 when the key is missing from JSON, and -1 in the placeholder.
     */
    @SerializedName("EntityKey")
    private int mEntityKey;

    @SerializedName("ExcessiveOverSpeedMinimumDuration")
    private int mExcessiveOverSpeedMinimumDuration;

    @SerializedName("ExcessiveOverSpeedThreshold")
    private SpeedThreshold mExcessiveOverSpeedThreshold;

    @SerializedName("OverSpeedMinimumDuration")
    private int mOverSpeedMinimumDuration;

    @SerializedName("OverSpeedThreshold")
    private SpeedThreshold mOverSpeedThreshold;

    @SerializedName("Version")
    private String mVersion;

    @SerializedName("EnableMobileSpeedingAlerts")
    private boolean mEnableMobileSpeedingAlerts;

    /**
     * Gson reads this and MobileSpeedingAlertMaxRepeats as ints; a fractional JSON value makes
     * parsing fail rather than round.
     */
    @SerializedName("MobileSpeedingAlertRepeatInterval")
    private int mMobileSpeedingAlertRepeatInterval;

    @SerializedName("MobileSpeedingAlertMaxRepeats")
    private int mMobileSpeedingAlertMaxRepeats;

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        this.mId = id;
    }

    public int getEntityKey()
    {
        return mEntityKey;
    }

    public void setEntityKey(int entityKey)
    {
        this.mEntityKey = entityKey;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public void setVersion(String version)
    {
        this.mVersion = version;
    }

    public SpeedThreshold getOverSpeedThreshold()
    {
        return mOverSpeedThreshold;
    }

    public void setOverSpeedThreshold(SpeedThreshold overSpeedThreshold)
    {
        this.mOverSpeedThreshold = overSpeedThreshold;
    }

    public int getOverSpeedMinimumDuration()
    {
        return mOverSpeedMinimumDuration;
    }

    public void setOverSpeedMinimumDuration(int overSpeedMinimumDuration)
    {
        this.mOverSpeedMinimumDuration = overSpeedMinimumDuration;
    }

    public SpeedThreshold getExcessiveOverSpeedThreshold()
    {
        return mExcessiveOverSpeedThreshold;
    }

    public void setExcessiveOverSpeedThreshold(SpeedThreshold excessiveOverSpeedThreshold)
    {
        this.mExcessiveOverSpeedThreshold = excessiveOverSpeedThreshold;
    }

    public int getExcessiveOverSpeedMinimumDuration()
    {
        return mExcessiveOverSpeedMinimumDuration;
    }

    public void setExcessiveOverSpeedMinimumDuration(int excessiveOverSpeedMinimumDuration)
    {
        this.mExcessiveOverSpeedMinimumDuration = excessiveOverSpeedMinimumDuration;
    }

    public int getMobileSpeedingAlertMaxRepeats()
    {
        return mMobileSpeedingAlertMaxRepeats;
    }

    public void setMobileSpeedingAlertMaxRepeats(int mobileSpeedingAlertMaxRepeats)
    {
        this.mMobileSpeedingAlertMaxRepeats = mobileSpeedingAlertMaxRepeats;
    }

    public int getMobileSpeedingAlertRepeatInterval()
    {
        return mMobileSpeedingAlertRepeatInterval;
    }

    public void setMobileSpeedingAlertRepeatInterval(int mobileSpeedingAlertRepeatInterval)
    {
        this.mMobileSpeedingAlertRepeatInterval = mobileSpeedingAlertRepeatInterval;
    }

    public boolean areMobileSpeedingAlertsEnabled()
    {
        return mEnableMobileSpeedingAlerts;
    }

    public void setEnableMobileSpeedingAlerts(boolean enableMobileSpeedingAlerts)
    {
        this.mEnableMobileSpeedingAlerts = enableMobileSpeedingAlerts;
    }

    /**
     * The result never has null thresholds. Every int is -1, for example
     * getOverSpeedMinimumDuration() returns -1, and both string fields are empty.
     */
    public static EquipmentProfileData createEmptyEquipmentDataProfile()
    {
        EquipmentProfileData equipmentProfileData = new EquipmentProfileData();
        equipmentProfileData.setId(EMPTY_STRING);
        equipmentProfileData.setEntityKey(DEFAULT_INT);
        equipmentProfileData.setExcessiveOverSpeedMinimumDuration(DEFAULT_INT);

        // This single instance becomes both the excessive and the normal overspeed threshold.
        // Calling setValue on the object from getOverSpeedThreshold therefore also changes
        // getExcessiveOverSpeedThreshold. To make the two differ, replace one of them with its
        // setter instead of mutating it.
        SpeedThreshold tempOverSpeedThreshold = new SpeedThreshold();
        tempOverSpeedThreshold.setValue(DEFAULT_FLOAT);
        tempOverSpeedThreshold.setUnit(DEFAULT_INT);
        tempOverSpeedThreshold.setSpeedUnit(EMPTY_STRING);

        equipmentProfileData.setExcessiveOverSpeedThreshold(tempOverSpeedThreshold);
        equipmentProfileData.setOverSpeedThreshold(tempOverSpeedThreshold);
        equipmentProfileData.setOverSpeedMinimumDuration(DEFAULT_INT);
        equipmentProfileData.setVersion(EMPTY_STRING);
        // Alerts start disabled, so the -1 repeat interval and max repeats sit beside a false
        // switch.
        equipmentProfileData.setEnableMobileSpeedingAlerts(false);
        equipmentProfileData.setMobileSpeedingAlertRepeatInterval(DEFAULT_INT);
        equipmentProfileData.setMobileSpeedingAlertMaxRepeats(DEFAULT_INT);
        return equipmentProfileData;
    }
}
