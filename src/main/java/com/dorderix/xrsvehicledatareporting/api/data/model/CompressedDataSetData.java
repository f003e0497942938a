/*
 * Request body for the compressed-data-set POST endpoints, which Gson writes using the
 * SerializedName keys. The constructor decides the version and which identifiers are set: the
 * four-argument form gives V1 with the mobile id, and the five-argument form gives V2 with the
 * device id and device type. Fields the chosen constructor skips stay null, and Gson as configured
 * in DeviceIntegratorService omits null fields. So a V1 body has no DeviceIdentifier or
 * DeviceType, and a V2 body has no MobileIdentifier.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class CompressedDataSetData
{
    /**
     * Records which constructor built the object; neither constructor leaves it null.
     */
    public enum CompressedDataSetVersion
    {
        V1, V2
    }
    /**
     * Has no SerializedName, so Gson writes it under the key mVersion as the constant's name, for
     * example "V2".
     */
    private final CompressedDataSetVersion mVersion;
    @SerializedName("CompressedDataSet")
    private final String mCompressedData;
    @SerializedName("EquipmentIdentifier")
    private final String mVehicleName;
    @SerializedName("MobileIdentifier")
    private String mMobileId;
    @SerializedName("DeviceIdentifier")
    private String mVehicleId; // [VER2]
    @SerializedName("WorkerIdentifier")
    private final String mDriverId;
    @SerializedName("DeviceType")
    private String mDeviceType; // [VER2] only

    /**
     * V1 form: mVehicleId and mDeviceType stay null.
     */
    public CompressedDataSetData(String vehicleName, String mobileId,
                                 String driverId, String compressedData)
    {
        mVersion = CompressedDataSetVersion.V1;
        mVehicleName = vehicleName;
        mMobileId = mobileId;
        mDriverId = driverId;
        mCompressedData = compressedData;
    }

    /**
     * V2 form: mMobileId stays null, so getMobileId returns null for these objects.
     */
    public CompressedDataSetData(String vehicleName, String vehicleId,
                                 String driverId, String compressedData,
                                 String deviceType)
    {
        mVersion = CompressedDataSetVersion.V2;
        mVehicleName = vehicleName;
        mVehicleId = vehicleId;
        mDriverId = driverId;
        mCompressedData = compressedData;
        mDeviceType = deviceType;
    }

    public String getVehicleName()
    {
        return mVehicleName;
    }

    public String getMobileId()
    {
        return mMobileId;
    }

    public CompressedDataSetVersion getVersion()
    {
        return mVersion;
    }

    public String getVehicleId()
    {
        return mVehicleId;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    public String getCompressedData()
    {
        return mCompressedData;
    }

    public String getDeviceType()
    {
        return mDeviceType;
    }

    /**
     * The output includes the whole compressed payload, so its length grows with the data set;
     * mVersion.name() cannot throw because both constructors set the version.
     */
    @Override
    public String toString()
    {
        return "CompressedDataSetData{" +
                "mVersion='" + mVersion.name() + '\'' +
                ", mVehicleName='" + mVehicleName + '\'' +
                ", mMobileId='" + mMobileId + '\'' +
                ", mVehicleId='" + mVehicleId + '\'' +
                ", mDriverId='" + mDriverId + '\'' +
                ", mCompressedData='" + mCompressedData + '\'' +
                ", mDeviceType='" + mDeviceType + '\'' +
                '}';
    }
}
