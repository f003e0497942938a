package com.pelrarel.ignition.application.vehicle;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gson.ClassJsonAdapter;
import com.dorderix.utility.gson.DTDateTimeJsonAdapter;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.vehicle.gson.VehicleUserJsonAdapter;
import com.pelrarel.ignition.application.vehicle.util.VehicleUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VehicleUserList {

    public static final String LOG_TAG = VehicleUserList.class.getSimpleName();

    private static VehicleUserList mInstance; // singleton holder
    private static final int LOCK_TIMEOUT = 200; // 200ms lock timeout
    private static final Lock mUserListLock = new ReentrantLock();

    private final List<VehicleUser> mUserList = new ArrayList<>();
    private final OTAApplication mOTAApplication = OTAApplication.getInstance();
    /**
     * This flag is set whenever the list contents change and cleared only after a successful OBC
     * upload. It is read and written without the lock.
     */
    private boolean mObcListNeedsUpdate = false;

    private final Context mContext;

    public static final String FILENAME = "UserList.json";

    public static final int USER_NOT_IN_LIST = -1;
    private static final int USER_LIST_VALID_DAYS = 14; // Maximum number of elapsed days since last driver logged in to include in user list

    private VehicleUserList(final Context context) {
        this.mContext = context;
    }

    /**
     * This will return this class's singleton instance, call this instead of VehicleUserList constructor
     * @return VehicleUserList: class singleton instance
     */
    public static synchronized VehicleUserList getInstance(final Context context) {
        // The first caller's Context is kept for the life of the singleton. Contexts passed in
        // later calls are ignored.
        if (mInstance == null) {
            mInstance = new VehicleUserList(context);
        }
        return mInstance;
    }

    /**
     * This will return the actual underlying UserList
     * @return List<VehicleUser>: underlying UserList
     */
    public List<VehicleUser> getUserList() {
        return mUserList;
    }

    /**
     * This shared placeholder stands in for unidentified driving. Its username "-999" is what
     * saveDriveSegment matches on.
     */
    public final IUser UNIDENTIFIED_DRIVER = new IUser() {
        @Override
        public String getLastName() {
            return "Driver";
        }
        @Override
        public String getFirstName() {
            return "Unidentified";
        }
        @Override
        public String getUsername() {
            return "-999";
        }
        @Override
        public AccountType getAccountType() {
            return AccountType.DRIVER;
        }
        @Override
        public long getUserSid() {
            return 0;
        }
    };

    /**
     * This is a placeholder user with username "-998". saveDriveSegment never chooses it.
     */
    public final IUser UNKNOWN_DRIVER = new IUser() {
        @Override
        public String getLastName() {
            return "Driver";
        }
        @Override
        public String getFirstName() {
            return "Unknown";
        }
        @Override
        public String getUsername() {
            return "-998";
        }
        @Override
        public AccountType getAccountType() {
            return AccountType.DRIVER;
        }
        @Override
        public long getUserSid() {
            return 0;
        }
    };

    /**
     * Saves the drive segment in the user list. If this driver is not in the user list
     * the driver will be added. If this driver is already in the list the drive segment
     * start time will be updated to this new driving segment start time.
     * @param driverIdentifier: the driver's unique username
     * @param driveSegmentStartDateTime: the start time of the drive segment
     */
    public void saveDriveSegment(String driverIdentifier, final DTDateTime driveSegmentStartDateTime) {

        // The window is measured in local time and converted back, so "14 days ago" follows the
        // local calendar. For example, a call at local noon on day 20 rejects anything before
        // local noon on day 6.
        final DTDateTime epochDateTime = DTUtils.toLocal(DTDateTime.now()).getDateOffsetByDays(-USER_LIST_VALID_DAYS);
        // Segments older than the 14-day window are dropped here, before any driver lookup,
        // because removeExpiredDriversFromList would delete such an entry straight away. A null
        // start time is dropped the same way.
        if (driveSegmentStartDateTime == null || driveSegmentStartDateTime.isLess(DTUtils.fromLocal(epochDateTime))) {
            // discard invalid data
            return;
        }

        final IUser user;
        // Both "-999" and "0" map to the shared UNIDENTIFIED_DRIVER, so every unidentified segment
        // collapses into one list entry with username "-999".
        if(driverIdentifier.equals("-999") || driverIdentifier.equals("0")) { // Unidentified Driver
            user = UNIDENTIFIED_DRIVER;
        }
        else {
            // find the driver
            user = LoginApplication.getInstance().getDriverById(driverIdentifier);
            if (user == null) {
                // null driver returned most likely user was not found, so just ignore this record.
                Logger.get().w(LOG_TAG, "saveDriveSegment(): getDriverById() method returned null driver");
                return;
            }
        }

        // Create a vehicle user with the required data
        final VehicleUser vehicleUser = new VehicleUser(user, driveSegmentStartDateTime);
        // The account type is forced to DRIVER whatever the looked-up user reports, so every list
        // entry is stored as a driver.
        vehicleUser.setAccountType(IUser.AccountType.DRIVER);

        mUserListLock.lock(); // lock user list for thread safety
        try {
            // The index is looked up under the lock, so no other thread can change the list
            // between this lookup and the get/add below.
            final int userListIndex = containsUser(vehicleUser.getUsername());
            if (userListIndex == USER_NOT_IN_LIST) {
                // user lookup failed add to list
                if (StringUtils.isEmpty(vehicleUser.getFirstName()) || StringUtils.isEmpty(vehicleUser.getLastName())) {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "saveDriveSegment(): empty driver added to user list. Driver info: FirstName(%s) LastName(%s)",
                            vehicleUser.getFirstName(), vehicleUser.getLastName()));
                }
                // add the user to our user list
                mUserList.add(vehicleUser);

                setObcListNeedsUpdate(true);
            }
            else {
                // have already user update drive segment start time
                final VehicleUser currVehicleUser = mUserList.get(userListIndex);

                // Only a strictly later start replaces the stored one, so replaying an older or
                // equal segment never moves a driver's start back and never flags the OBC list for
                // update.
                if (vehicleUser.getDriveSegmentStart().isGreater(currVehicleUser.getDriveSegmentStart())){
                    // a new drive segment started for the user update the user list with the new data
                    currVehicleUser.setDriveSegmentStart(vehicleUser.getDriveSegmentStart());
                    setObcListNeedsUpdate(true);
                    if (StringUtils.isEmpty(vehicleUser.getFirstName()) || StringUtils.isEmpty(vehicleUser.getLastName())) {
                        Logger.get().w(LOG_TAG, String.format(Locale.US,
                            "saveDriveSegment(): empty driver updated to user list. Driver info: FirstName(%s) LastName(%s)",
                            currVehicleUser.getFirstName(), currVehicleUser.getLastName()));
                    }
                }
            }
        } finally {
            mUserListLock.unlock();
        }
        // Pruning runs after every accepted segment, even when nothing was added, so stale drivers
        // are removed on the next save. It takes the lock itself, so it must stay outside the
        // locked block above.
        removeExpiredDriversFromList();
    }

    /**
     * The driver list is limited to drivers who have driven in the past 14 days.
     * Delete old drivers so they don't accumulate
     */
    public void removeExpiredDriversFromList() {
        final DTDateTime epochDateTime = DTUtils.fromLocal(DTUtils.toLocal(DTDateTime.now()).getDateOffsetByDays(-USER_LIST_VALID_DAYS));

        mUserListLock.lock(); // lock user list for thread safety
        try {
            Iterator<VehicleUser> userListIter = mUserList.iterator();
            while (userListIter.hasNext()) {
                VehicleUser user = userListIter.next();

                // Check to see if this driver's last drive segment is older than allowed, if so delete this driver
                if (user.getDriveSegmentStart().isLess(epochDateTime)) {
                    userListIter.remove();
                    setObcListNeedsUpdate(true);
                }
            }
        } finally {
            mUserListLock.unlock();
        }
    }

    /**
     * Set user list as needed or not to need updates on the OBC
     * @param needsUpdate: true, this list needs updating on the OBC; otherwise false
     */
    private void setObcListNeedsUpdate(final boolean needsUpdate) {
        mObcListNeedsUpdate = needsUpdate;
    }

    /**
     * Returns whether or not this user list requires an update on the OBC
     */
    public boolean needToUploadUpdatedList() {
        return mObcListNeedsUpdate;
    }

    /**
     * Writes this driver list to the mobile device to a given file name.
     * @return true if file successfully written; otherwise false
     */
    public boolean writeFileToMobile() {

        try {
            VehicleUser[] vehicleUserArray;
            // The snapshot waits at most 200 ms for the lock. If the lock is not obtained, nothing
            // is written and the method returns false without logging.
            if (mUserListLock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // get user list as array
                try {
                    // Only the array copy is taken under the lock. Serialization and file I/O run
                    // on the snapshot, so they do not block other list users.
                    vehicleUserArray = new VehicleUser[mUserList.size()];
                    mUserList.toArray(vehicleUserArray);
                } finally {
                    mUserListLock.unlock();
                }

                final String userListFilename = OTAApplication.getLatestDriverListPath() + VehicleUserList.FILENAME;
                final GsonBuilder gsonBuilder = new GsonBuilder();
                final ClassJsonAdapter<VehicleUser> vehicleUserClassAdapter = new ClassJsonAdapter<>("UserList");
                vehicleUserClassAdapter.registerClassType("UserList", VehicleUser.class);
                gsonBuilder.registerTypeAdapter(VehicleUser.class, new VehicleUserJsonAdapter());

                final Gson gson = gsonBuilder.create();
                final String userListJsonString = gson.toJson(vehicleUserArray, VehicleUser[].class);

                // On Android Q and later the file goes through StorageAccess to the document path.
                // If that permission is missing, nothing is written and the method returns false.
                if(PermissionUtils.isAndroidQOrGreater()){
                    StorageAccess storageAccess = new StorageAccess(mContext);
                    if(storageAccess.hasStorageAccessPermission()) {
                        ParcelFileDescriptor parcelFileDescriptor = storageAccess.getWriteFileDescriptor(OTAApplication.getLatestDriverListDocumentPath(), VehicleUserList.FILENAME, false);
                        FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                        try {
                            fileOutputStream.write(userListJsonString.getBytes());
                        } finally {
                            fileOutputStream.close();
                            parcelFileDescriptor.close();
                        }
                    } else {
                        return false;
                    }
                }else {
                    final BufferedWriter bufferWriter = new BufferedWriter(new FileWriter(userListFilename));
                    try {
                        bufferWriter.write(userListJsonString);
                    } finally {
                        bufferWriter.close();
                    }
                }

                return true;
            }
        } catch (IOException ioException) {
            Logger.get().e(LOG_TAG, "writeFileToMobile(): Unable to write file, IOException: " + ioException.getMessage(), ioException);
        } catch (InterruptedException ie) {
            Logger.get().e(LOG_TAG, "writeFileToMobile: InterruptedException: " + ie.getMessage(), ie);
        } catch (Exception e){
            Logger.get().e(LOG_TAG, "writeFileToMobile: : " + Log.getStackTraceString(e));
        }

        return false;
    }

    /**
     * Reads the driver list from the mobile device from a given file name.
     */
    private void readFileFromMobile() {
        // check to see if directory exists if not create it and return as there is no file to read
        String currFilePath = OTAApplication.getLatestDriverListPath();
        // A missing directory means there is nothing to read. It is created for later writes and
        // the method returns without touching the in-memory list.
        File currDirectory = new File(PermissionUtils.getFolder(currFilePath).getPath());
        if (!currDirectory.exists()) {
            if (!currDirectory.mkdirs()) {
                Logger.get().e(LOG_TAG, "readFileFromMobile(): unable to create directory: " + currFilePath);
            }
            return;
        }

        final String userListFilename = currFilePath + VehicleUserList.FILENAME;
        final File userListFile = new File(PermissionUtils.getFolder(userListFilename).getPath());
        if (!userListFile.exists()) {
            // file does not exist, nothing to read
            return;
        }

        // read file from mobile device
        final StringBuilder jsonData = new StringBuilder();
        try {
            // Before Android Q the file is read through its plain path; from Q onward it is read
            // through a StorageAccess descriptor. Each line is re-joined with '\n'.
            if(!PermissionUtils.isAndroidQOrGreater()) {
                BufferedReader reader = new BufferedReader(new FileReader(userListFile));
                String line;

                while ((line = reader.readLine()) != null) {
                    jsonData.append(line).append('\n');
                }
                reader.close();
            }
            else{
                StorageAccess storageAccess = new StorageAccess(mContext);
                if(storageAccess.hasStorageAccessPermission()) {
                    ParcelFileDescriptor inputPFD = storageAccess.getReadFileDescriptor(OTAApplication.getLatestDriverListDocumentPath(), VehicleUserList.FILENAME, false);
                    FileInputStream fis = new FileInputStream(inputPFD.getFileDescriptor());
                    InputStreamReader inputStreamReader = new InputStreamReader(fis);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line;

                    while ((line = reader.readLine()) != null) {
                        jsonData.append(line).append('\n');
                    }
                    reader.close();
                }
            }
        } catch (IOException ioException) {
            Logger.get().e(LOG_TAG, "readFileFromMobile(): Unable to read file: " + ioException.getMessage());
        } catch(Exception ioException) {
            Logger.get().e(LOG_TAG, "readFileFromMobile(): Unable to read file: " + ioException.getMessage());
        }

        // Construct Gson and User Array from a GsonBuilder
        final GsonBuilder gsonBuilder = new GsonBuilder();
        final ClassJsonAdapter<VehicleUser> vehicleUserClassAdapter = new ClassJsonAdapter<>("UserList");
        vehicleUserClassAdapter.registerClassType("UserList", VehicleUser.class);
        gsonBuilder
                .registerTypeAdapter(VehicleUser.class, new VehicleUserJsonAdapter())
                .registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter());

        final Gson gson = gsonBuilder.create();
        Logger.get().d(LOG_TAG, String.format("readFileFromMobile: jsonData: %1$s", jsonData));
        // If reading produced nothing, jsonData is empty and Gson returns null; if it failed partway
        // or the file is truncated or corrupt, the data does not parse and the array stays null.
        // The current list is then kept unchanged.
        VehicleUser[] vehicleUserArray = null;
        try {
            vehicleUserArray = gson.fromJson(jsonData.toString(), VehicleUser[].class);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "readFileFromMobile(): Unable to parse file: " + e.getMessage());
        }

        // add all users returned from the obc to the user list
        mUserListLock.lock(); // lock user list for thread safety
        try {
            // A successful parse replaces the whole list, so entries added locally but missing
            // from the file are dropped.
            if (null != vehicleUserArray) {
                mUserList.clear();
                mUserList.addAll(Arrays.asList(vehicleUserArray));
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, e.getMessage(), e);
        } finally {
            mUserListLock.unlock();
        }
    }

    /**
     * Uploads the userlist file to the OBC.
     */
    public boolean uploadFileToObc() {
        // The user list is always written out to file before the upload attempt starts
        if (writeFileToMobile()) {
            try {
                // the list no longer needs an update once it was written to the OBC
                setObcListNeedsUpdate(!mOTAApplication.writeUserListToObc());
                // This returns the OBC write result as just recorded in the flag.
                return !needToUploadUpdatedList();
            } catch(Exception e) {
                Logger.get().e(LOG_TAG, "uploadFileToObc(): mOTAApplication.writeUserListToObc(): Exception", e);
                return false;
            }
        }
        // Unable to write file to mobile
        return false;
    }

    /**
     * Downloads the userlist file from the OBC.
     */
    public boolean getUserListFromObc() {
        boolean validFile;
        if (mOTAApplication.readUserListFromObc()) {
            Logger.get().d(LOG_TAG, "getUserListFromObc(): User list file download succeeded");
            // A successful download is reported as valid even if the local read or parse then
            // fails. In that case the in-memory list is simply left as it was.
            readFileFromMobile();

            validFile = true;
        } else {
            Logger.get().d(LOG_TAG, "getUserListFromObc(): User list file download failed");
            validFile = false;
        }
        return validFile;
    }

    /**
     * Clears the driver list
     */
    public void clearUserList() {
        mUserListLock.lock(); // lock user list for thread safety
        try {
            // delete file from this devices storage if present
            mUserList.clear();
            String folderPath = OTAApplication.getLatestDriverListPath();
            // The file is located directly under the driver list path, without
            // PermissionUtils.getFolder as used when reading.
            File userListFile = new File(folderPath, FILENAME);
            if (userListFile.exists()) {
                boolean results = userListFile.delete();
                String fileDeletionResults = "clearUserList(): UserList.json file deletion " + ((results) ? "succeed" : "failed");
                Logger.get().d(LOG_TAG, fileDeletionResults);
            }
        } finally {
            mUserListLock.unlock();
        }
    }

    /**
     * Returns the index position if the list contains the given username otherwise return -1 if username is not found
     * @param username: given username string
     * @return list index position where this user is present; otherwise will return -1
     */
    public int containsUser(String username) {
        VehicleUser vehicleUser;

        // iterate through user list for provided username
        for (int i=0; i<mUserList.size(); i++) {
            vehicleUser = mUserList.get(i);
            if (vehicleUser.getUsername().equals(username)) {
                return i;
            }
        }
        return USER_NOT_IN_LIST;
    }
}
