/*
 * Stores log entries in a private SQLite database file opened through the Android context, and
 * runs the database work for inserts, queries, status updates and deletes on AsyncTask's default
 * executor, reporting results through an IDatabaseCallback. Most public methods build a SQL string
 * with UtilsQueries and pass it to one of two runners: executeRaw2DBQuery for statements that
 * return no rows, and executeRawDBQuery for SELECTs whose rows getLogsListFromCursor turns into
 * LogEntity objects. Every path that touches the database shares the single db field, which
 * getDBInitialized opens lazily and closeDB closes and sets back to null so the next call reopens
 * it. When the configuration enables encoding, the throwable column is Base64-encoded on insert
 * and decoded on read, so writes and reads must run with the same setting.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.configuration.RoomLogConfiguration;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.Ingestion;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.LogEntity;
import com.dorderix.platform.ot.logger.android.handler.impl.utils.EncodingUtils;
import com.dorderix.platform.ot.logger.android.handler.impl.utils.Utils;
import com.dorderix.platform.ot.logger.android.handler.impl.utils.UtilsQueries;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RepositoryDataBase implements IRepositoryDataBase {

    private Context mContext;
    private IDatabaseCallback callback;
    /**
     * Null until the first getDBInitialized call, and set back to null by closeDB.
     */
    private SQLiteDatabase db = null;
    /**
     * File name given to openOrCreateDatabase, so the file is created in the app's private storage
     * on first use.
     */
    private String DB_NAME = "OT_logger_database.db";
    /**
     * Used for table creation, inserts and the all-logs query. The literal queries in
     * getLogsByStatus2 and getPendingToIngestCount write the table name directly, so a rename must
     * change both places.
     */
    private String LOGS_TABLE = "LogEntity";
    private ILogConfiguration configuration;

    private final String TAG = (this.getClass()).getName() + ">>zzzz";


    /**
     * Falls back to RoomLogConfiguration, which decides whether throwable text is Base64-encoded.
     */
    public RepositoryDataBase(Context context) {
        this(context, new RoomLogConfiguration());
    }

    public RepositoryDataBase(Context context, ILogConfiguration configuration) {
        this.mContext = context;
        this.configuration = configuration;
    }

    @Override
    public void getAllEntitiesFromDB(IDatabaseCallback callback) {
        executeRawDBQuery(UtilsQueries.getAllLogsQuery(LOGS_TABLE), callback);
    }

    /**
     * Insert single log
     *
     * @param logEntity log elements to insert
     */

    @Override
    public void insertEntityIntoDb(LogEntity logEntity, IDatabaseCallback callback) {
        // The method returns at once, and the insert runs later on a background thread.
        AsyncTask.execute(() -> {
            try {

                ContentValues values = new ContentValues();
                values.put("date1", logEntity.date);
                values.put("message", logEntity.message);
                values.put("log_level", logEntity.logLevel);
                values.put("tags", logEntity.tags);
                values.put("attributes", logEntity.attributes);
                values.put("ingestion_attempts", logEntity.ingestion);
                values.put("status", logEntity.status);
                // Only the throwable column is encoded. The other fields are stored as they are.
                values.put("throwable", configuration.getEncodingEnabled() ? EncodingUtils.encodeToBase64(logEntity.throwable) : logEntity.throwable);

                getDBInitialized();
                // Runs the creation query from UtilsQueries before every insert, so a freshly
                // created database file has the table when the first row is written.
                db.execSQL(UtilsQueries.getCreationTableQuery(LOGS_TABLE));
                db.insert(LOGS_TABLE, null, values);

                // Runs on the background thread rather than the main thread, and passes a response
                // without logs to mark success.
                callback.dbOperationCompleted(Utils.getDBResponseWithoutLogs());
            } catch (Exception e) {
                // Any failure while building values, opening the database or inserting is sent to
                // the callback as the exception text instead of being thrown to the caller.
                callback.dbOperationCompleted(Utils.getDBResponseWithErrors(e.toString()));
            }
        });
    }

    /**
     * Get logs from date
     *
     * @param date Date from logs to retrieve
     */
    @Override
    public void getLogsFromDate(Date date, IDatabaseCallback callback) {
        // The date is turned into a string by Utils.formatDateToString, so the query compares it
        // with the stored date text.
        executeRawDBQuery(UtilsQueries.getLogsFromDateQuery(Utils.formatDateToString(date)), callback);
    }

    @Override
    public DBResponse getLogsFromDateRange(Date fromDate, Date toDate) {
        return null;
    }


    /**
     * Update status process
     *
     * @param fromIndex initial index to update
     * @param toIndex   final index to update
     */
    public void updateStatusByRangeOfIndex(Integer fromIndex, Integer toIndex, IDatabaseCallback callback) {
        // String.format puts the two indexes into the UPDATE_BLOCK_OF_LOGS template before it runs
        // as a write statement.
        executeRaw2DBQuery(String.format(UtilsQueries.UPDATE_BLOCK_OF_LOGS,
                fromIndex, toIndex), callback);
    }


    @Override
    public void updateIngestionStatus(IDatabaseCallback callback, boolean wasSuccessful) {
        // wasSuccessful only chooses which update query UtilsQueries returns. No row range is
        // passed here.
        String query = UtilsQueries.getUpdateIngestionResultQuery(wasSuccessful);
        Log.d(TAG, "ingestion query : " + query);
        executeRaw2DBQuery(query, callback);

    }

    @Override
    public void cleanLast7DaysLogs(IDatabaseCallback callback) {

        // The cutoff is a date seven days back from Utils.get7DaysOldDate, and rows are removed
        // only if the query also finds them not ingested.
        cleanLogsInDB(Utils.get7DaysOldDate(), callback);
    }

    @Override
    public void cleanLastXHoursLogs(int hours, IDatabaseCallback callback) {
        // Same cleanup with a cutoff of the given number of hours back. For example, 24 removes
        // matching rows older than one day.
        cleanLogsInDB(Utils.getXHoursOldDate(hours), callback);
    }

    @Override
    public void ingestionFailed(int logIdInitialRange, int logIdFinalRange, IDatabaseCallback callback) {
        // Marks rows whose ids fall between the two values as failed, as far as the query from
        // UtilsQueries defines it.
        String query = UtilsQueries.getIngestionFailedQuery(logIdInitialRange, logIdFinalRange);
        Log.d(TAG, "repository failed ingestion query : " + query);

        executeRaw2DBQuery(query, callback);
    }

    @Override
    public void ingestionSuccess(int logIdInitialRange, int logIdFinalRange, IDatabaseCallback callback) {
        String query = UtilsQueries.getIngestionSuccessQuery(logIdInitialRange, logIdFinalRange);
        Log.d(TAG, "repository succesfully ingestion query  : " + query);
        executeRaw2DBQuery(query, callback);
    }

    /**
     * Run clean up process in the database for logs by date that were not ingested
     */
    private void cleanLogsInDB(Date date, IDatabaseCallback callback) {
        // Unlike the shared runners, this path closes the database after the statement and never
        // calls the callback, so callers get no completion signal.
        AsyncTask.execute(() -> {
            try {
                String query = UtilsQueries.getQueryCleanLogsByDateAndNotIngested(Utils.formatDateToString(date));
                Log.d(TAG, "clean query : " + query);
                getDBInitialized();
                db.execSQL(query);
                closeDB();
            } catch (Exception e) {
                // Failures are only logged.
                Log.d(TAG, "clean query failed : = " + e.getMessage());
            }
        });
    }


    @Override
    public void deleteOlderLogsFromDate(Date date, IDatabaseCallback callback) {

        executeRaw2DBQuery(UtilsQueries.getDeleteLogsOlderThanDate(Utils.formatDateToString(date)), callback);
    }


    @Override
    public void updateEntity(LogEntity logEntity, IDatabaseCallback callback) {
        Log.d(TAG, "not working.. to be implemented in another task");

    }

    @Override
    public void updateRetrieveValueFor7DayOldLogs(Ingestion ingestion, IDatabaseCallback callback) {
        // Uses a cutoff seven days back to mark older rows as pending for ingestion again.
        String query = UtilsQueries.setPendingToIngestQuery(Utils.formatDateToString(Utils.get7DaysOldDate()));
        Log.d(TAG, "ingestion query : " + query);
        executeRaw2DBQuery(query, callback);
    }

    @Override
    public void updateRetrieveValueForXDayOldLogs(int days, Ingestion ingestion, IDatabaseCallback callback) {
        // Same as the seven-day variant, with the cutoff set by days. For example, 3 gives a date
        // three days back.
        String query = UtilsQueries.setPendingToIngestQuery(Utils.formatDateToString(Utils.getXDaysOldDate(days)));
        Log.d(TAG, "ingestion query : " + query);
        executeRaw2DBQuery(query, callback);
    }

    @Override
    public void getLogsByStatus(IDatabaseCallback callback, int... status) {
        // The varargs status codes go into the query as given. An empty list leaves the filter to
        // UtilsQueries.
        executeRawDBQuery(UtilsQueries.getLogsByStatusQuery(status), callback);
    }

    @Override
    public void getLogsToIngest(IDatabaseCallback callback) {
        executeRawDBQuery(UtilsQueries.GET_BLOCK_OF_LOGS_TO_INGEST, callback);
    }

    @Override
    public void deleteLogsByStatus(int status, IDatabaseCallback callback) {
        executeRaw2DBQuery(UtilsQueries.getDeleteByStatusQuery(status), callback);
    }

    @Override
    public void deleteLogsBysById(int id, IDatabaseCallback callback) {
        executeRaw2DBQuery(UtilsQueries.getDeleteByIdQuery(id), callback);
    }

    @Override
    public void deleteLogsBysByIdRange(int startId, int endId, IDatabaseCallback callback) {
        executeRaw2DBQuery(UtilsQueries.getDeleteLogsByIdRangeQuery(startId, endId), callback);
    }

    public void getLogsByStatus2(IDatabaseCallback callback) {
        // Fetches rows with status 2 or 3, the same condition that getPendingToIngestCount counts.
        executeRawDBQuery("SELECT * FROM LogEntity WHERE  status = 2 OR status = 3", callback);
    }

    public void getPendingToIngestCount(IDatabaseCallback callback) {

        Log.d(TAG, "RepositoryDatabase getPendingToIngestCount: ");

        // Counts rows matching the same status condition as getLogsByStatus2 without loading them.
        getCount("SELECT COUNT (*) FROM LogEntity WHERE status = 2 OR status = 3", callback);
    }

    /**
     * Runner for statements that return no rows. It leaves the database open afterwards, so later
     * calls reuse the same handle.
     */
    private void executeRaw2DBQuery(String query, IDatabaseCallback callback) {
        Log.d(TAG, "executeRaw2DBQuery query: " + query);
        AsyncTask.execute(() -> {
            try {

                Log.d(TAG, "Initiliazing DB : ");
                getDBInitialized();
                Log.d(TAG, " DB Init completed: ");
                db.execSQL(query);
                Log.d(TAG, " executed query ");
                // Success is a response without logs, the same shape that executeRawDBQuery sends
                // for an empty result.
                callback.dbOperationCompleted(Utils.getDBResponseWithoutLogs());
            } catch (Exception e) {
                Log.d(TAG, "executeRaw2DBQuery exception : " + e.toString());
                callback.dbOperationCompleted(Utils.getDBResponseWithErrors(e.toString()));

            }
        });
    }

    /**
     * AsyncTask subclass whose doInBackground returns null for both an empty result and a failure.
     * onPostExecute runs on the main thread and forwards only non-null responses, so neither of
     * those cases reaches the callback.
     */
    class MyAsyntask extends AsyncTask<String, Void, DBResponse> {

        @Override
        protected DBResponse doInBackground(String... queries) {

            try {

                getDBInitialized();

                Cursor cursor = db.rawQuery(queries[0], null);
                if (cursor.getCount() == 0) {
                    Log.d(TAG, "query success but no values found in db");
                    return null;
                }

                List<LogEntity> logsFromTable = getLogsListFromCursor(cursor);
                Log.d(TAG, "query success values found in db : " + logsFromTable.size());
                return Utils.getDBResponseWithLogs(logsFromTable);

            } catch (Exception e) {
                Log.d(TAG, "query failed, >>" + queries + ">> Exception : " + e.getMessage());
                return null;

            } finally {
                // Closes the shared handle whether the query succeeded or threw.
                closeDB();
            }

        }

        @Override
        protected void onPostExecute(DBResponse response) {
            super.onPostExecute(response);
            if (response != null) {
                Log.d(TAG, "onPostExecute: query success in myasynktask...");
                // callback here is the outer class field, not a parameter of this task.
                callback.dbOperationCompleted(response);

            }
        }
    }

    /**
     * DatabaseUtils.longForQuery reads the first column of the first result row as a long, which
     * fits a single COUNT query.
     */
    private void getCount(String query, IDatabaseCallback callback) {

        AsyncTask.execute(() -> {
            try {
                Log.d(TAG, "getCount query: " + query);
                getDBInitialized();
                Long countValue = DatabaseUtils.longForQuery(
                        db,
                        query,
                        null
                );
                // Narrowing to int loses the value above Integer.MAX_VALUE.
                Integer count = countValue.intValue();
                Log.d(TAG, " Count result : " + count);
                closeDB();
                // The count travels in DBResponse's count constructor rather than as a list of
                // logs.
                callback.dbOperationCompleted(new DBResponse(count));

            } catch (Exception e) {
                // On failure only a log line is written and the callback is not invoked.
                Log.d(TAG, "getCount ERROR: " + e.getMessage());
            }

        });

    }

    /**
     * Overload that runs a write statement with no callback. Errors only reach the log.
     */
    private void executeRaw2DBQuery(String query) {
        AsyncTask.execute(() -> {
            try {
                getDBInitialized();
                db.execSQL(query);
            } catch (Exception e) {
                Log.d(TAG, "executeRaw2DBQuery: failed execute db query without callback");
            }
        });
    }


    private void updateRetriveValue() {

    }

    /**
     * Get the logs from database
     *
     * @param rawQuery query to apply into dataBase
     */
    private void executeRawDBQuery(String rawQuery, IDatabaseCallback callback) {
        // Runner for SELECT queries. Its rows must have the column layout that
        // getLogsListFromCursor expects.
        Log.d(TAG, "executeRawDBQuery: " + rawQuery);
        AsyncTask.execute(() -> {
            try {
                getDBInitialized();
                Cursor cursor = db.rawQuery(rawQuery, null);
                // No rows is still a success, reported as a response without logs.
                if (cursor.getCount() == 0) {
                    Log.d(TAG, "query success but no values found in db");
                    callback.dbOperationCompleted(Utils.getDBResponseWithoutLogs());
                    return;
                }

                List<LogEntity> logsFromTable = getLogsListFromCursor(cursor);
                Log.d(TAG, "query success values found in db : " + logsFromTable.size());
                // The return skips nothing further and only ends the lambda early.
                callback.dbOperationCompleted(Utils.getDBResponseWithLogs(logsFromTable));
                return;

            } catch (Exception e) {
                // On an exception the callback is not invoked, so a caller waiting on it receives
                // nothing.
                Log.d(TAG, "execute rawdbQuery failed, Exception : " + e.getMessage());
            }
        });

    }

    /**
     * Reads each row by column position: 0 as int, then date, message, log level, tags,
     * attributes, ingestion attempts, status and throwable, matching the insert order. Queries
     * must select all columns in table order, as SELECT * does.
     */
    private List<LogEntity> getLogsListFromCursor(Cursor cursor) throws IOException {
        List<LogEntity> logEntityList = new ArrayList<>();
        LogEntity logEntity;


        // A null or empty cursor gives an empty list rather than null.
        if (cursor != null && cursor.getCount() != 0) {

            // A fresh cursor sits before the first row, so moveToNext visits every row once.
            while (cursor.moveToNext()) {
                logEntity = new LogEntity(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        configuration.getEncodingEnabled() ? EncodingUtils.decodeFromBase64(cursor.getString(8)) : cursor.getString(8));

                logEntityList.add(logEntity);
            }
        }

        return logEntityList;
    }

    /**
     * Initialise the database object if it was not before
     */
    private SQLiteDatabase getDBInitialized() {

        // Opens the database only when no handle is held, so repeated calls reuse one connection
        // until closeDB.
        if (db == null) {

            mContext.getApplicationContext();
            // MODE_PRIVATE keeps the file readable only by this app, and the file is created if it
            // does not exist.
            this.db = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }

        return db;
    }

    /**
     * Close the database
     */
    @Override
    public void closeDB() {
        if (db != null) {
            db.close();
            // Resetting to null makes the next getDBInitialized call reopen the file instead of
            // using a closed handle.
            db = null;
        }

    }


}
