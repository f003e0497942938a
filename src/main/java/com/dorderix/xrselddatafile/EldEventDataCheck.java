/*
 * Computes the numeric data check for a duty-status record. It builds a comma-separated string of
 * ten formatted fields, runs it through DataCheck's checksum and then its data-check step, and
 * returns the result. A map of users keyed by SID and a current driver SID supply the editor's
 * user name, and SID 0 stands for the driver. Callers should set the driver SID and add users
 * before asking for a data check, or the user name field is empty. Debug builds also write each
 * computed line, with a timestamp and sequence id, to a text file in the public Documents area.
 */
package com.dorderix.xrselddatafile;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.datacheck.DataCheck;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;
import com.dorderix.xrselddatafile.contract.IUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to calculate EldEvent data checks.
 */

public class EldEventDataCheck implements IEldEventDataCheck
{
    /**
     * Tag passed to Logger for every error this class reports.
     */
    private static final String LOG_TAG = EldEventDataCheck.class.getSimpleName();
    /**
     * Only the comma goes into the checksummed string; the other separators label fields in the
     * debug record alone.
     */
    private static final String EVENT_ELEMENT_SEPARATOR = ",";
    private static final String NEW_LINE_SEPARATOR = "\n";
    private static final String DATETIME_SEPARATOR = " DateTime=";
    private static final String DATA_CHECK_SEPARATOR = " Datacheck=";
    private static final String SEQUENCE_ID_SEPARATOR = " Sequence ID=";
    /**
     * Used only to create StorageAccess when writing the debug file on Android Q or later.
     */
    private final Context mContext;
    /**
     * Users keyed by SID; a later user with the same SID replaces the earlier one.
     */
    private final Map<Long, IUser> mUserMap = new HashMap<>();
    /**
     * Stays 0 until setDriverSid is called, so until then a lookup of SID 0 searches for key 0
     * itself.
     */
    private long mDriverSid;

    public EldEventDataCheck(Context context)
    {
        mContext = context;
    }

    /**
     * Stores the SID that getUser substitutes whenever it is asked for SID 0.
     */
    @Override
    public void setDriverSid(long driverSid)
    {
        mDriverSid = driverSid;
    }

    /**
     * Empties the user map only; the driver SID is kept.
     */
    @Override
    public void clearUsers()
    {
        mUserMap.clear();
    }

    /**
     * Merges into the existing map rather than replacing it; a null list is ignored.
     */
    @Override
    public void addUsers(List<IUser> userList)
    {
        if (userList != null)
        {
            for (IUser user : userList)
            {
                mUserMap.put(user.getUserSid(), user);
            }
        }
    }

    /**
     * Returns null when no user has the resolved SID.
     */
    @Override
    public IUser getUser(long sid)
    {
        // SID 0 means no separate editor, so the current driver is used; e.g. with driver SID 42,
        // getUser(0) returns the user stored under 42.
        if (sid == 0)
        {
            sid = mDriverSid;
        }

        return mUserMap.get(sid);
    }

    @Override
    public int getDataCheck(IEldDutyStatusData dutyStatusData)
    {
        // Field order and formatting decide the checksum, so reordering or reformatting any
        // element changes every data check. Date and time both come from the local time, and miles
        // and engine hours are the values since engine on.
        String dataCheckString = DataElementDictionary.getEventType(dutyStatusData.getEldEventType()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getEventCode(dutyStatusData.getEventCode()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getDate(dutyStatusData.getLocalTime()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getTime(dutyStatusData.getLocalTime()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getAccumulatedVehicleMiles(dutyStatusData.getMilesSinceEngineOn()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getElapsedEngineHours(dutyStatusData.getEngineHoursSinceEngineOn()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getLatitude(dutyStatusData.getLatitude(), dutyStatusData.getVehicleInfoAccuracy()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getLongitude(dutyStatusData.getLongitude(), dutyStatusData.getVehicleInfoAccuracy()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getCarrierMotorVehicleName(dutyStatusData.getEldVehicleId()) + EVENT_ELEMENT_SEPARATOR +
                DataElementDictionary.getUsername(getUsername(dutyStatusData.getEditedBySid()));
        // The EVENT type is passed to both DataCheck steps, first to sum the string and then to
        // turn the sum into the data check.
        int value = DataCheck.getChecksum(dataCheckString, DataCheck.DataCheckType.EVENT);
        int line = DataCheck.getDataCheck(value, DataCheck.DataCheckType.EVENT);

        // Only debug builds do file I/O here, and the returned value is the same either way.
        if(BuildConfig.BUILD_TYPE.equals("debug")) {
            String dateTime = DTUtils.toLocal(DTDateTime.now()).toString();
            // The record holds the checked string, the line value cast to short, the current local
            // time and the sequence id, ending in a newline.
            outputFileDataChecks(dataCheckString + DATA_CHECK_SEPARATOR + DataElementDictionary.getLineDataCheck((short) line) + DATETIME_SEPARATOR + dateTime + SEQUENCE_ID_SEPARATOR + DataElementDictionary.getSequenceId(dutyStatusData.getSequenceId()) + NEW_LINE_SEPARATOR);

        }
        return line;
    }

    /**
     * Chooses the write path by OS version, and below KitKat nothing is written. Every error is
     * logged and not thrown, so getDataCheck still returns its value.
     */
    private void outputFileDataChecks(String data)
    {
    /*Check if Android version is Q or greater*/
        if (PermissionUtils.isAndroidQOrGreater()) {
            /*Get the fileDescriptor of the file path*/
            StorageAccess storageAccess = new StorageAccess(mContext);
            // Without storage permission the line is dropped and only an error is logged.
            if (storageAccess.hasStorageAccessPermission()) {
                ParcelFileDescriptor fileDescriptor = null;
                FileOutputStream dataCheckFileOutputStream = null;
                try {
                    fileDescriptor = storageAccess.getWriteFileDescriptor("Dorderix/XRS/Debug/", "datachecks.txt", false);
                }
                catch(Exception ex) {
                    // On failure the descriptor stays null, so the write below is skipped.
                    Logger.get().e(LOG_TAG, "outputFileDataChecks(): getWriteFileDescriptor error", ex);
                }
                if (fileDescriptor != null) {
                    dataCheckFileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                    /*Write to the file*/
                    try {
                        // getBytes uses the platform default charset.
                        dataCheckFileOutputStream.write(data.getBytes());
                    } catch (IOException iex) {
                        Logger.get().e(LOG_TAG, "outputFileDataChecks(): dataCheckFileOutputStream write error", iex);
                    }
                }
            }
            else {
                Logger.get().e(LOG_TAG, "outputFileDataChecks(): Permission to Documents not granted.");
            }
        }
        else if (PermissionUtils.isAndroidKitKatOrGreater()) {
            // Writes directly to the public Documents directory, which this branch does on KitKat
            // up to, but not including, Q.
            File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File dataCheckFile = new File(baseDir, "Dorderix/XRS/Debug/datachecks.txt");
            File debugDir = new File(baseDir, "Dorderix/XRS/Debug/");
            FileOutputStream dataCheckFileOutputStream = null;

            try
            {
                // The results of mkdirs and createNewFile are ignored; the exists check below
                // decides whether to write.
                if (!debugDir.exists())
                {
                    debugDir.mkdirs();
                }

                if (!dataCheckFile.exists())
                {
                    dataCheckFile.createNewFile();
                }

                if (debugDir.exists() && dataCheckFile.exists())
                {
                    // Opened in append mode, so each call adds a line and keeps earlier ones.
                    dataCheckFileOutputStream = new FileOutputStream(dataCheckFile, true);
                    dataCheckFileOutputStream.write(data.getBytes());
                }
                else
                {
                    Logger.get().e(LOG_TAG, "outputFileDataChecks(): DataCheck File or Directory creation error.");
                }
            }
            catch (IOException e)
            {
                Logger.get().e(LOG_TAG, "outputFileDataChecks(): DataCheck File creation error. ", e);
            }
            finally
            {
                // Closed in finally so the stream is released even when the write throws.
                if (dataCheckFileOutputStream != null)
                {
                    try
                    {
                        dataCheckFileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        Logger.get().e(LOG_TAG, "outputFileDataChecks(): DataCheck File close error. ", e);
                    }
                }
            }
        }
    }

    /**
     * Gives an empty string when no user matches, so the data check can still be computed.
     */
    private String getUsername(long sid)
    {
        final IUser user = getUser(sid);

        return user != null ? user.getUsername() : "";
    }
}
