/*
 * Serializes a string-keyed map to JSON with Gson and writes it to a file, and reads such a file
 * back into a map. On Android Q or later both directions go through a StorageAccess file
 * descriptor found by the package name and the file's base name, and only when that helper reports
 * permission; older versions use plain File I/O. Before reading, devsess.json is moved out of a
 * .XRS folder on external storage into Documents/Dorderix/XRS. On Q and later, a
 * "MigrationPreferences" flag records that the copy is done. Errors are logged and turned into a
 * false or null result rather than thrown.
 */
package com.dorderix.utility.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.Gson;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StorageAccessXRS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * A utility class for Json retrieve & store Map class values to a File.
 */
public class JsonMapUtils
{
    private static final String LOG_TAG = JsonMapUtils.class.getSimpleName();

    /**
     * Only static helpers are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private JsonMapUtils() {
    }


    /**
     * The result depends only on whether an exception escaped; the results of mkdirs and
     * createNewFile are logged but do not change the returned value.
     */
    public static boolean saveMapToFile(HashMap<String, Object> mapdata, String fileName, String packageName, Context context) {
        try {
            boolean success = true;
            // Check if the dir exists
            File cacheFile = new File(fileName);
            // A fileName with no parent directory makes getParent() return null, and new
            // File(null) then throws NullPointerException, which the generic catch turns into a
            // false result.
            File dir = new File(cacheFile.getParent());
            if (!dir.exists()) {
                success = dir.mkdirs();
                Log.v(LOG_TAG, "saveMapToFile(): Created cache directory successfully: " + success);
            }

            // If the cacheFile doesn't exist, attempt to create it
            File cacheFileWithSuccess = new File(fileName);
            // The whole map is serialized before either write path runs, so both branches write
            // the same JSON text.
            String jsonString = new Gson().toJson(mapdata);

            if (PermissionUtils.isAndroidQOrGreater()) {
                StorageAccess storageAccess = new StorageAccess(context);
                boolean hasStorageAccess = storageAccess.hasStorageAccessPermission();
                if (hasStorageAccess) {
                    // On this path only the base name of fileName is used, under packageName; the
                    // directory part of fileName and the directory created above play no part in
                    // where the bytes go.
                    ParcelFileDescriptor pfdWrite = storageAccess.getWriteFileDescriptor(packageName,cacheFile.getName(),false);
                    FileOutputStream fileOutputStream = new FileOutputStream(pfdWrite.getFileDescriptor());
                    try {
                        fileOutputStream.write(jsonString.getBytes());
                    } finally {
                        // The finally block closes the stream and then its descriptor even when
                        // the write throws.
                        fileOutputStream.close();
                        pfdWrite.close();
                    }
                }
            } else {
                // On older versions the file is written through its full path, so the directory
                // created above must exist first.
                if (!cacheFileWithSuccess.exists()) {
                    success = cacheFileWithSuccess.createNewFile();
                    Log.v(LOG_TAG, "saveMapToFile(): Created file successfully: " + success);
                }

                // FileWriter truncates an existing file, so each save replaces the previous
                // contents instead of appending.
                FileWriter cacheWriter = new FileWriter(cacheFileWithSuccess);
                cacheWriter.write(jsonString);
                cacheWriter.close(); // Note, you must call close()!
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveMapToFile(): Error creating the file", e);
            return false;
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveMapToFile(): Error creating the file", e);
            e.printStackTrace();
            return false;
        }

        Log.v(LOG_TAG, "saveMapToFile(): Updated file successfully");
        return true;
    }


    /**
     * First runs the devsess.json move, then checks that filePath exists and parses it with Gson
     * into a raw HashMap. Because no type token is given, JSON numbers come back as Double and
     * nested objects as maps. Returns null when the file is missing, when permission is denied on
     * Q and later, or when any exception occurs.
     */
    public static HashMap<String, Object> retrieveMapFromFile(String filePath, String packageName, Context context)
    {
        try {
            File oldFilePathSrc = new File(Environment.getExternalStorageDirectory(), ".XRS/devsess.json");

            // The flag defaults to false, so a fresh install treats the Q-and-later copy as still
            // pending.
            SharedPreferences prefs = context.getSharedPreferences("MigrationPreferences",Context.MODE_PRIVATE);
            boolean isMigrationDoneDevsess = prefs.getBoolean("is_migration_done",false);
            Log.e(LOG_TAG, "retrieveMapFromFile(): is migration of devsess.json done? : "+isMigrationDoneDevsess);

            // Locking on the Context serializes callers that pass the same Context instance while
            // the copy and deletion run.
            synchronized (context) {
                // This branch only runs on Q and later, while the old file still exists and the
                // flag is unset; everything else, including older versions, goes to the else
                // branch.
                if (PermissionUtils.isAndroidQOrGreater() && oldFilePathSrc.exists() && !isMigrationDoneDevsess) {
                    StorageAccessXRS storageAccessSrc = new StorageAccessXRS(context, ".XRS");
                    boolean hasUserPermissionSrc = storageAccessSrc.hasStorageAccessPermission();


                    if (hasUserPermissionSrc && oldFilePathSrc.exists() && !isMigrationDoneDevsess) {
                        // The empty first argument reads devsess.json directly from the .XRS
                        // folder that storageAccessSrc was created for.
                        ParcelFileDescriptor iFileDescriptor = storageAccessSrc.getReadFileDescriptor("","devsess.json",false);
                        FileInputStream inputStream = new FileInputStream(iFileDescriptor.getFileDescriptor());


                        StorageAccess storageAccess = new StorageAccess(context);
                        boolean hasStorageAccess = storageAccess.hasStorageAccessPermission();
                        if (hasStorageAccess) {
                            ParcelFileDescriptor oFileDescriptor =  storageAccess.getWriteFileDescriptor(packageName,"devsess.json",false);
                            FileOutputStream outputStream = new FileOutputStream(oFileDescriptor.getFileDescriptor());

                            Log.e(LOG_TAG, "retrieveMapFromFile(): starting migration, both folder permission granted .");
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            // The file is copied in 1 KB chunks; the loop ends as soon as read
                            // returns 0 or -1.
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                                Log.d(LOG_TAG,"retrieveMapFromFile(): Writing to devsess.json..");
                            }
                            inputStream.close();

                            // The flag is set only after the copy loop finishes without throwing,
                            // so a failed copy is retried on the next call.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("is_migration_done",true);
                            editor.apply();
                        } else {
                            Log.e(LOG_TAG, "retrieveMapFromFile(): Permission to Documents not granted");
                        }
                        File newPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                                "Dorderix/XRS/devsess.json");
                        // The source is deleted only when a file is present at
                        // Documents/Dorderix/XRS/devsess.json, so a failed copy leaves the
                        // original in place.
                        if (newPath.exists()) {
                            storageAccessSrc.deleteFile("devsess.json","");
                            Log.e(LOG_TAG, "retrieveMapFromFile(): deleting devsess.json from source.");
                        } else {
                            Log.e(LOG_TAG, "retrieveMapFromFile(): devsess.json file not migrated successfully to Documents. So, not deleting from source.");

                        }
                    } else {
                        Log.e(LOG_TAG, "retrieveMapFromFile(): Permission to .XRS not granted");
                    }
                } else {
                    File oldFilePath1 = new File(Environment.getExternalStorageDirectory() + "/.XRS/devsess.json");
                    // Pre-Q migration runs only from KitKat up to just before Q, and only while
                    // the old file exists. No flag is kept here; deleting the source is what stops
                    // the copy from repeating.
                    if (PermissionUtils.isAndroidKitKatOrGreater() && !PermissionUtils.isAndroidQOrGreater() && oldFilePath1.exists()) {
                        Log.d(LOG_TAG, "Trying to migrate devsess.json");
                        String oldFilePath = Environment.getExternalStorageDirectory() + "/.XRS/";
                        String newFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/Dorderix/XRS/";

                        File newFolder = new File(newFilePath);
                        // Creates Documents/Dorderix/XRS before the copy, since opening the output
                        // stream fails if its folder is missing.
                        if (!newFolder.exists()) {
                            newFolder.mkdirs();
                        }

                        InputStream inputStream = new FileInputStream(oldFilePath + "devsess.json");
                        // Opening the target with FileOutputStream overwrites any earlier copy.
                        OutputStream outputStream = new FileOutputStream(newFilePath + "devsess.json");

                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();

                        Log.d(LOG_TAG, "Migration successful! Trying to delete devsess.json");
                        File newPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                                "Dorderix/XRS/devsess.json");
                        // As in the Q branch, the original is removed only after the target file
                        // is confirmed to exist.
                        if (newPath.exists()) {
                            File file = new File(oldFilePath + "devsess.json");
                            file.delete();
                        } else {
                            Log.e(LOG_TAG, "setDefaultHost(): devsess.json file not migrated successfully to Documents. So, not deleting from source.");
                        }
                    }
                }
            }

            File cacheFile = new File(filePath);
            // Check if the cache file exists, if not return null
            if (!cacheFile.exists()) {
                Log.e(LOG_TAG, "retrieveMapFromFile(): file does not exist. Returning");
                return null;
            }

            if (PermissionUtils.isAndroidQOrGreater()) {
                StorageAccess storageAccess = new StorageAccess(context);
                boolean hasStorageAccess = storageAccess.hasStorageAccessPermission();

                if (hasStorageAccess) {
                    // As in saveMapToFile, the descriptor is looked up by packageName and the base
                    // name of filePath.
                    ParcelFileDescriptor pfdRead = storageAccess.getReadFileDescriptor(packageName,cacheFile.getName(),false);
                    FileInputStream fileInputStream = new FileInputStream(pfdRead.getFileDescriptor());

                    InputStreamReader cacheFileInputStreamReader = new InputStreamReader(fileInputStream);
                    BufferedReader cacheFileBufferedReader = new BufferedReader(cacheFileInputStreamReader);

                    // Gson returns null for an empty file, which is logged below and returned as
                    // null. Malformed JSON throws and ends in the generic catch.
                    HashMap<String, Object> retMap = new Gson().fromJson(cacheFileBufferedReader,HashMap.class);

                    if (retMap == null) {
                        Log.e(LOG_TAG, "retrieveMapFromFile(): map not found");
                    } else {
                        Log.e(LOG_TAG, "retrieveMapFromFile(): map read successfully");

                        File newFilePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                                "Dorderix/XRS/devsess.json");
                        StorageAccessXRS storageAccessXRS = new StorageAccessXRS(context,".XRS");
                        boolean hasUserPermission = storageAccessXRS.hasStorageAccessPermission();

                        // After a good read, a leftover .XRS copy is deleted again, but only once
                        // the flag says migration finished and the Documents copy exists.
                        if (hasUserPermission && isMigrationDoneDevsess) {
                            if (newFilePath.exists()) {
                                storageAccessXRS.deleteFile("devsess.json","");
                                Log.e(LOG_TAG, "retrieveMapFromFile(): deleting devsess.json from source.");
                            } else {
                                Log.e(LOG_TAG, "retrieveMapFromFile(): devsess.json file not migrated successfully to Documents. So, not deleting from source.");
                            }
                        }
                    }

                    // Closing the BufferedReader also closes the reader and stream it wraps.
                    cacheFileBufferedReader.close();
                    return retMap;
                } else {
                    // Without permission, execution falls through to the final return null.
                    Log.e(LOG_TAG, "read(): Storage Access Permission not granted");
                }
            } else {
                FileReader fileReader = new FileReader(filePath);
                BufferedReader cacheFileBufferedReader = new BufferedReader(fileReader);
                // Uses the same untyped parsing as the Q path, so both branches return maps of the
                // same shape.
                HashMap<String, Object> retMap = new Gson().fromJson(cacheFileBufferedReader,HashMap.class);
                if (retMap == null) {
                    Log.e(LOG_TAG, "retrieveMapFromFile(): map not found");
                }
                cacheFileBufferedReader.close();
                return retMap;
            }


        } catch (IOException e) {
            Log.e(LOG_TAG, "retrieveMapFromFile(): IOException", e);
        } catch (Exception e) {
            Log.e(LOG_TAG, "retrieveMapFromFile(): IOException", e);
        }

        return null;
    }


}
