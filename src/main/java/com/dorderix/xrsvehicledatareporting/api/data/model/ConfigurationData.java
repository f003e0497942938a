/*
 * Response body of the equipment-profiles GET, which Gson fills from the JSON keys. It holds three
 * feature switches (performance monitoring, compressed data set messages, fault monitoring), the
 * nested equipment profile and a status. A boolean whose key is missing stays false, and a missing
 * object stays null. The setters let code change the values after parsing or build an instance by
 * hand.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class ConfigurationData
{
    @SerializedName("IsPerformanceMonitoringEnabled")
    private boolean mIsPerformanceMonitoringEnabled;

    @SerializedName("IsCompressedDataSetMessageEnabled")
    private boolean mIsCompressedDataSetMessageEnabled;

    /**
     * Null when the response has no EquipmentProfile key; createEmptyEquipmentDataProfile gives a
     * placeholder filled with -1 values and empty strings.
     */
    @SerializedName("EquipmentProfile")
    private EquipmentProfileData mEquipmentProfile;

    @SerializedName("Status")
    private StatusData mStatus;

    /**
     * Read from the key IsDtcMonitoringEnabled; the annotation string, not the field or accessor
     * names, decides the JSON mapping.
     */
    @SerializedName("IsDtcMonitoringEnabled")
    private boolean mIsFaultMonitoringEnabled;

    public boolean isPerformanceMonitoringEnabled()
    {
        return mIsPerformanceMonitoringEnabled;
    }

    public void setPerformanceMonitoringEnabled(boolean isPerformanceMonitoringEnabled)
    {
        this.mIsPerformanceMonitoringEnabled = isPerformanceMonitoringEnabled;
    }

    public boolean isCompressedDataSetMessageEnabled()
    {
        return mIsCompressedDataSetMessageEnabled;
    }

    public void setCompressedDataSetMessageEnabled(boolean IsCompressedDataSetMessageEnabled)
    {
        this.mIsCompressedDataSetMessageEnabled = IsCompressedDataSetMessageEnabled;
    }

    public boolean isFaultMonitoringEnabled()
    {
        return mIsFaultMonitoringEnabled;
    }

    public void setFaultMonitoringEnabled(boolean isFaultMonitoringEnabled)
    {
        this.mIsFaultMonitoringEnabled = isFaultMonitoringEnabled;
    }

    public EquipmentProfileData getEquipmentProfile()
    {
        return mEquipmentProfile;
    }

    public void setEquipmentProfile(EquipmentProfileData equipmentProfile)
    {
        this.mEquipmentProfile = equipmentProfile;
    }

    public StatusData getStatus()
    {
        return mStatus;
    }

    public void setStatus(StatusData status)
    {
        mStatus = status;
    }
}
