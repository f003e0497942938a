/*
 * Bundles a compressed-data-set OBC entry with the driver, vehicle and device strings that come
 * with it into one immutable event object. The constructor stores each argument as given, with no
 * null checks or copying, and each getter returns its field unchanged.
 */
package com.dorderix.busevents.contract.obc;

import com.dorderix.obc.contract.entry.ICompressedDataSetObcEntry;

/**
 * CompressedDataSetReceived
 */
public class CompressedDataSetReceived
{
    private final ICompressedDataSetObcEntry mCompressedDataSet;

    /**
     * These context strings travel beside the entry rather than inside it, and any of them may be
     * null because the constructor does not check them.
     */
    private final String mDriverId;
    private final String mVehicleName;
    private final String mVehicleId;
    private final String mDeviceType;

    /**
     * Constructor.
     *
     * @param compressedDataSetObcEntry ICompressedDataSetObcEntry
     * @param driverId String
     * @param vehicleName String
     * @param vehicleId String
     * @param deviceType String
     */
    public CompressedDataSetReceived(ICompressedDataSetObcEntry compressedDataSetObcEntry, String driverId, String vehicleName, String vehicleId, String deviceType)
    {
        mCompressedDataSet = compressedDataSetObcEntry;
        mDriverId = driverId;
        mVehicleName = vehicleName;
        mVehicleId = vehicleId;
        mDeviceType = deviceType;
    }

    /**
     * @return ICompressedDataSetObcEntry
     */
    public ICompressedDataSetObcEntry getCompressedDataSet()
    {
        return mCompressedDataSet;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    public String getVehicleName()
    {
        return mVehicleName;
    }

    public String getVehicleId()
    {
        return mVehicleId;
    }

    public String getDeviceType()
    {
        return mDeviceType;
    }
}
