/*
 * Carries a camera heartbeat snapshot as driver-log entry type 27, with visibility and connection
 * flags, recording state, SD card statuses, camera identity, relay voltage and duty status.
 * bodyToBytes writes these fields and then the state code. bodyFromLocalBytes, which host bytes
 * also use, reads class data and a serial number first and then the same fields in the same order.
 * getSerialNumber asks VehicleApplication.getLinkedObc() for the number on each call instead of
 * returning a stored value.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IVideoHeartbeatDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

public class VideoHeartbeatDriverLogEntry extends DriverLogEntry implements IVideoHeartbeatDriverLogEntry
{
    private static final String LOG_TAG = VideoHeartbeatDriverLogEntry.class.getSimpleName();

    private byte        mCameraSsidVisible;
    private byte        mCameraConnectionSucceeded;
    private DTDateTime  mLastUtcConnectionAttemptTime;
    private byte        mCurrentlyRecording;
    private String      mMostRecentFileName;
    private byte        mDirectSdCardStatus;
    private byte        mIgnitionStatus;
    private String      mCameraSerialNumber;
    private String      mCameraModel;
    private String      mCameraFirmwareVersion;
    private short       mRelayVoltage;
    private byte        mHosDutyStatus;
    private byte        mIndirectSDCardStatus;

    public VideoHeartbeatDriverLogEntry()
    {
        super();

        // Both constructors set event type 27; the no-argument form leaves the fields for
        // bodyFromLocalBytes to fill.
        setEventType(27);
    }

    public VideoHeartbeatDriverLogEntry(DTDateTime eventDateTime, String driverId, byte cameraSsidVisible, byte cameraConnectionSucceeded,
            DTDateTime lastUTCConnectionAttempt, byte currentlyRecording, String mostRecentFile, byte directSdCardStatus, byte ignitionStatus,
            String cameraSerialNumber, String cameraModel, String firmwareVersion, short relayVoltage, byte hosDutyStatus, byte indirectSDCardStatus)
    {
        super(eventDateTime, driverId);

        setEventType(27);

        mCameraSsidVisible = cameraSsidVisible;
        mCameraConnectionSucceeded = cameraConnectionSucceeded;
        mLastUtcConnectionAttemptTime = lastUTCConnectionAttempt;
        mCurrentlyRecording = currentlyRecording;
        mMostRecentFileName = mostRecentFile;
        mDirectSdCardStatus = directSdCardStatus;
        mIgnitionStatus = ignitionStatus;
        mCameraSerialNumber = cameraSerialNumber;
        mCameraModel = cameraModel;
        mCameraFirmwareVersion = firmwareVersion;
        mRelayVoltage = relayVoltage;
        mHosDutyStatus = hosDutyStatus;
        mIndirectSDCardStatus = indirectSDCardStatus;
    }

    @Override
    public byte[] bodyToBytes()
    {
        // Fields are appended in declaration order, with the base entry's state code last;
        // bodyFromLocalBytes reads them in this same order, so any change must be made in both
        // places.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendByte(mCameraSsidVisible);
        stream.appendByte(mCameraConnectionSucceeded);
        stream.appendDateTime(mLastUtcConnectionAttemptTime);
        stream.appendByte(mCurrentlyRecording);
        stream.appendString(mMostRecentFileName);
        stream.appendByte(mDirectSdCardStatus);
        stream.appendByte(mIgnitionStatus);
        stream.appendString(mCameraSerialNumber);
        stream.appendString(mCameraModel);
        stream.appendString(mCameraFirmwareVersion);
        stream.appendShort(mRelayVoltage);
        stream.appendByte(mHosDutyStatus);
        stream.appendByte(mIndirectSDCardStatus);
        stream.appendInt(getStateCode());

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
         // Class data is read first, then a serial number, before the heartbeat fields begin.
         stream.readClass(this);
         
         // The serial number read here is stored through setSerialNumber, but this class's
         // getSerialNumber override does not return it.
         this.setSerialNumber(stream.readLong());
         
         mCameraSsidVisible = stream.readByte();
         mCameraConnectionSucceeded = stream.readByte();
         mLastUtcConnectionAttemptTime = stream.readDateTime();
         mCurrentlyRecording = stream.readByte();
         mMostRecentFileName = stream.readString();
         mDirectSdCardStatus = stream.readByte();
         mIgnitionStatus = stream.readByte();
         mCameraSerialNumber = stream.readString();
         mCameraModel = stream.readString();
         mCameraFirmwareVersion = stream.readString();
         mRelayVoltage = stream.readShort();
         mHosDutyStatus = stream.readByte();
         mIndirectSDCardStatus = stream.readByte();
         
         // The state code comes last, matching the final append in bodyToBytes.
         this.setStateCode(stream.readInt());
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // Host bytes share the local layout.
        bodyFromLocalBytes(stream);
    }

    @Override
    public byte getCameraSsidVisible()
    {
        return mCameraSsidVisible;
    }

    @Override
    public byte getCameraConnectionSucceeded()
    {
        return mCameraConnectionSucceeded;
    }

    @Override
    public DTDateTime getLastUTCConnectionAttempt()
    {
        return mLastUtcConnectionAttemptTime;
    }

    @Override
    public byte getCurrentlyRecording()
    {
        return mCurrentlyRecording;
    }

    @Override
    public String getMostRecentFileName()
    {
        return mMostRecentFileName;
    }

    @Override
    public byte getDirectSdCardStatus()
    {
        return mDirectSdCardStatus;
    }

    @Override
    public byte getIgnitionStatus()
    {
        return mIgnitionStatus;
    }

    @Override
    public String getCameraSerialNumber()
    {
        return mCameraSerialNumber;
    }

    @Override
    public String getCameraModel()
    {
        return mCameraModel;
    }

    @Override
    public String getCameraFirmwareVersion()
    {
        return mCameraFirmwareVersion;
    }

    @Override
    public short getRelayVoltage()
    {
        return mRelayVoltage;
    }

    @Override
    public byte getHosDutyStatus()
    {
        return mHosDutyStatus;
    }

    @Override
    public byte getIndirectSdCardStatus()
    {
        return mIndirectSDCardStatus;
    }

    @Override
    public long getSerialNumber()
    {
        // Each call asks VehicleApplication for the linked unit's serial number and logs it at
        // debug level, so the result follows whichever unit is linked at call time rather than the
        // entry's stored serial.
        final long vehicleSerialNo = VehicleApplication.getLinkedObc().getSerialNoLong();
        Logger.get().d(LOG_TAG, "getSerialNumber(): Vehicle serial number: [" + vehicleSerialNo + "]");
        return vehicleSerialNo;
    }

    @Override
    public String toString()
    {
        // The summary labels most fields in readable form; ignition status and state code are not
        // included.
        return "VideoHeartbeatEvent [" +
                ", SSID Visible=" + mCameraSsidVisible +
                ", Connection succeeds=" + mCameraConnectionSucceeded +
                ", Last Connection Attempt Time=" + mLastUtcConnectionAttemptTime +
                ", Currently Recording=" + mCurrentlyRecording +
                ", Most Recent File=" + mMostRecentFileName +
                ", Direct SD Card Status=" + mDirectSdCardStatus +
                ", Camera Serial Number=" + mCameraSerialNumber +
                ", Camera Model=" + mCameraModel +
                ", Firmware Version=" + mCameraFirmwareVersion +
                ", Relay Voltage=" + mRelayVoltage +
                ", HOS Duty Status=" + mHosDutyStatus +
                ", Indirect SD Card Status=" + mIndirectSDCardStatus +
                "]";
    }
}
