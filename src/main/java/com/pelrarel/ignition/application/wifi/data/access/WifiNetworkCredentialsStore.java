/*
 * Persists Wi-Fi network credentials in a SQLite table as one JSON text per credentials type,
 * through a lazily created process-wide singleton. The table is created by onCreate or, for
 * databases below version 91, by onUpgrade. getNetworkCredentials finds the row for a type and
 * decodes it with Gson, falling back to an empty credentials object; updateNetworkCredentials
 * encodes the object and either updates the existing row or inserts one, and
 * resetNetworkCredentials writes blank values through it. A static NetworkUsed value is kept
 * beside this, in memory only.
 */
package com.pelrarel.ignition.application.wifi.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

public class WifiNetworkCredentialsStore {

    public enum CredentialsType {
        OBC_AMGC(0),
        CAMERA(1);

        CredentialsType(int value) {
            mValue = value;
        }

        private final int mValue;

        public int value() {
            return mValue;
        }
    }

    public enum NetworkUsed {
        CAMERA,
        OBC,
        UNDEFINED
    }


    private static WifiNetworkCredentialsStore mInstance;
    private SQLiteOpenHelper mDbHelper;
    /**
     * Static and not persisted: it starts as UNDEFINED in each process and is shared by every
     * caller of the singleton.
     */
    private static NetworkUsed networkUsed = NetworkUsed.UNDEFINED;

    private static final String LOG_TAG = WifiNetworkCredentialsStore.class.getSimpleName();
    private static final String CREDENTIALS_TABLE = "credentials";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_NETWORK_CREDENTIALS = "network_credentials";
    /**
     * The type code is bound as the ? argument; getNetworkCredentials reads only the first
     * matching row.
     */
    private static final String GET_CREDENTIALS_BY_TYPE_SQL = "SELECT * FROM " + CREDENTIALS_TABLE + " WHERE " + COLUMN_TYPE + " = ?";
    private static final String CHECK_CREDENTIALS_EXIST_SQL = "SELECT COUNT(*) FROM " + CREDENTIALS_TABLE + " WHERE " + COLUMN_TYPE + " = ?";

    private WifiNetworkCredentialsStore() {
        mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
    }

    /**
     * Synchronized so concurrent first calls construct only one instance; the database helper is
     * obtained once, in the private constructor.
     */
    public synchronized static WifiNetworkCredentialsStore getInstance() {
        if (mInstance == null) {
            mInstance = new WifiNetworkCredentialsStore();
        }
        return mInstance;
    }

    public void onCreate(SQLiteDatabase pDatabase) {
        createCredentials(pDatabase);
    }

    public void onUpgrade(SQLiteDatabase pDatabase, int pVersion) {
        // Upgrades from version 91 or later skip this; the IF NOT EXISTS clause makes the call
        // harmless when the table is already there.
        if (pVersion < 91) {
            createCredentials(pDatabase);
        }
    }

    private void createCredentials(SQLiteDatabase pDatabase) {
        // On SQLiteException the error is logged and endTransaction rolls back, because
        // setTransactionSuccessful was never reached.
        pDatabase.beginTransaction();
        try {
            String sql = "CREATE TABLE IF NOT EXISTS " + CREDENTIALS_TABLE + " ( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TYPE + " INTEGER, " +
                    COLUMN_NETWORK_CREDENTIALS + " TEXT );";
            pDatabase.execSQL(sql);
            pDatabase.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "createCredentials(): SQLiteException", e);
        } finally {
            pDatabase.endTransaction();
        }
    }

    public WifiNetworkCredentials getNetworkCredentials(WifiNetworkCredentialsType pCredentialsType) {

        // Returned unchanged when there is no row, no such column, empty JSON text or a Gson
        // error.
        WifiNetworkCredentials credentials = new WifiNetworkCredentials();
        Cursor cursor = null;

        String logMessage = String.format("getNetworkCredentials(): credentialsType=%1$s", pCredentialsType);
        Logger.get().v(LOG_TAG, logMessage);

        try {
            SQLiteDatabase sqLiteDatabase = mDbHelper.getReadableDatabase();
            cursor = sqLiteDatabase.rawQuery(GET_CREDENTIALS_BY_TYPE_SQL, new String[]{String.valueOf(pCredentialsType.value())});

            // If several rows share one type, only the first row from the cursor is used.
            if (cursor != null && cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(COLUMN_NETWORK_CREDENTIALS);

                // The early return still closes the cursor through the finally block.
                if (columnIndex == -1) {
                    return credentials;
                }

                String jsonText = cursor.getString(columnIndex);

                // A row written by resetNetworkCredentials holds JSON with blank fields, which is
                // still non-empty text and is therefore decoded.
                if (StringUtils.hasContent(jsonText)) {
                    try {
                        Gson gson = new GsonBuilder().create();
                        credentials = gson.fromJson(jsonText, WifiNetworkCredentials.class);
                    } catch (JsonSyntaxException e) {
                        Logger.get().e(LOG_TAG, "getNetworkCredentials(): Json syntax error.", e);
                    } catch (JsonIOException e) {
                        Logger.get().e(LOG_TAG, "getNetworkCredentials(): Json read failed.", e);
                    }
                } else {
                    String info = String.format("getNetworkCredentials(): credentialsType=%1$s, Json text is empty.", pCredentialsType);
                    Logger.get().v(LOG_TAG, info);
                }
            }

        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getNetworkCredentials(): SQLiteException", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return credentials;
    }

    /**
     * Synchronized on the singleton so the count-then-write below cannot interleave with another
     * call on this instance and insert two rows for one type.
     */
    public synchronized void updateNetworkCredentials(WifiNetworkCredentials pNetworkCredentials) {
        try {
            SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();

            Gson gson = new GsonBuilder().create();

            String jsonText = gson.toJson(pNetworkCredentials, WifiNetworkCredentials.class);

            ContentValues values = new ContentValues();
            values.put(COLUMN_NETWORK_CREDENTIALS, jsonText);

            // This type code both selects the row and, on insert, fills the type column.
            int credentialsTypeValue = pNetworkCredentials.getCredentialsType().value();
            String[] whereArgs = {String.valueOf(credentialsTypeValue)};

            boolean isRecordExist = false;
            Cursor cursor = null;

            try {
                cursor = sqLiteDatabase.rawQuery(CHECK_CREDENTIALS_EXIST_SQL, whereArgs);

                if (cursor != null && cursor.moveToFirst()) {
                    // A count of 1 or more counts as existing. Only a count of 0 inserts a row.
                    isRecordExist = (cursor.getInt(0) > 0);
                }
            } finally {
                // Ensure the cursor is closed
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (isRecordExist) { // Update the existing record

                // Rewrites the JSON of every row with this type code; the type column itself is
                // unchanged.
                sqLiteDatabase.update(CREDENTIALS_TABLE, values, COLUMN_TYPE + " = ?", whereArgs);

            } else { // Insert a new record

                // The type column is set only on insert, since the update path matches rows by it.
                values.put(COLUMN_TYPE, credentialsTypeValue); // Include type in the insert

                long result = sqLiteDatabase.insert(CREDENTIALS_TABLE, null, values);

                // insert returns -1 on failure; it is only logged, so the caller cannot tell.
                if (result == -1) {
                    Logger.get().e(LOG_TAG, "updateNetworkCredentials(): Failed to insert.");
                }
            }

        } catch (JsonSyntaxException e) {
            Logger.get().e(LOG_TAG, "updateNetworkCredentials(): Json syntax error.", e);
        } catch (JsonIOException e) {
            Logger.get().e(LOG_TAG, "updateNetworkCredentials(): Json read failed.", e);
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "updateNetworkCredentials(): SQLiteException", e);
        }
    }

    public void resetNetworkCredentials(WifiNetworkCredentialsType credentialsType){
        // Overwrites rather than deletes: the row stays, holding credentials with an empty SSID
        // and password for that type.
        updateNetworkCredentials(new WifiNetworkCredentials("", "", credentialsType));
    }

    public com.pelrarel.ignition.application.wifi.data.access.WifiNetworkCredentialsStore.NetworkUsed getNetworkUsed() {
        return networkUsed;
    }

    public void setNetworkUsed(com.pelrarel.ignition.application.wifi.data.access.WifiNetworkCredentialsStore.NetworkUsed pNetworkUsed) {
        networkUsed = pNetworkUsed;
    }
}
