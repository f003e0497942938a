/*
 * Immutable bus event describing the outcome of one file transfer for a driver: when it happened,
 * the transfer type and mode, the data file name, the request UUID, a success flag with result
 * text, the driver's comment, the jurisdiction and the destination email. The constructor fixes
 * the values and each has one getter. No field is validated or defaulted, so nulls pass straight
 * through to listeners.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.hos.contract.IHos;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.UUID;

public class ErodsFileTransferred {
    private final DTDateTime mFileTransferredDate;
    private final String mDriverId;
    private final int mFileTransferType;
    private final int mFileTransferMode;
    private final String mEldDataFilename;
    private final UUID mFileTransferRequestUuid;
    /**
     * The success flag and the result description are stored independently, and nothing ties the
     * text to the flag, so a failure may still carry an empty or null description.
     */
    private final boolean mSuccess;
    private final String mResultDescription;
    private final String mDriverComment;
    private final IHos.JurisdictionType mJurisdictionType;
    private final String mDestinationEmail;

    /**
     * Eleven positional arguments with several neighbouring ints and Strings: swapping
     * fileTransferType with fileTransferMode, or resultDescription with driverComment, still
     * compiles but mislabels the event, so callers must keep this exact order.
     */
    public ErodsFileTransferred(DTDateTime fileTransferredDate, String driverId, int fileTransferType,
            int fileTransferMode, String eldDataFilename, UUID fileTransferRequestUuid,
            boolean success, String resultDescription, String driverComment,
            IHos.JurisdictionType jurisdictionType, String destinationEmail) {
        mFileTransferredDate = fileTransferredDate;
        mDriverId = driverId;
        mFileTransferType = fileTransferType;
        mFileTransferMode = fileTransferMode;
        mEldDataFilename = eldDataFilename;
        mFileTransferRequestUuid = fileTransferRequestUuid;
        mSuccess = success;
        mResultDescription = resultDescription;
        mDriverComment = driverComment;
        mJurisdictionType = jurisdictionType;
        mDestinationEmail = destinationEmail;
    }

    public DTDateTime getFileTransferredDate() {
        return mFileTransferredDate;
    }

    public String getDriverId() {
        return mDriverId;
    }

    public int getFileTransferType() {
        return mFileTransferType;
    }

    public int getFileTransferMode() {
        return mFileTransferMode;
    }

    public String getEldDataFilename() {
        return mEldDataFilename;
    }

    public UUID getFileTransferRequestUuid() {
        return mFileTransferRequestUuid;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getResultDescription() {
        return mResultDescription;
    }

    public String getDriverComment() {
        return mDriverComment;
    }

    public IHos.JurisdictionType getJurisdictionType() {
        return mJurisdictionType;
    }

    public String getDestinationEmail() {
        return mDestinationEmail;
    }
}
