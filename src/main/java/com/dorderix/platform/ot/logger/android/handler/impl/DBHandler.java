/*
 * Stores log entries in a local database repository rather than printing them, and forwards query,
 * delete and ingestion-status operations to that repository. Writes from the three log overloads
 * go through isLogSavable and are then inserted with this handler as the callback.
 * dbOperationCompleted then reports the result and closes the database. The other public
 * operations take the caller's own callback, so closing after them is up to the caller, for
 * example through closeDB. The repository is built from the application context and the
 * RoomLogConfiguration held here.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import android.content.Context;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.configuration.RoomLogConfiguration;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.DBResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.IDatabaseCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.IRepositoryDataBase;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.RepositoryDataBase;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.Ingestion;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.LogEntity;
import com.dorderix.platform.ot.logger.android.handler.impl.utils.Utils;
import com.dorderix.platform.ot.logger.core.IHandler;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.util.Date;
import java.util.List;

public class DBHandler implements IHandler, IDatabaseCallback {

    private final String TAG = this.getClass().getName()+ ">>zzzz";
    public static final int MIN_PRIORITY = 5;
    /**
     * An entity whose status is at or above this value passes isLogSavable no matter what its log
     * level is.
     */
    public static final int MIN_LEVEL = 1;


    private IRepositoryDataBase mRepositoryDataBase;
    private RoomLogConfiguration roomLogConfiguration;


    /**
     * initialize must run first, because the repository below is built from roomLogConfiguration.
     */
    public DBHandler(Context ctx) {
        initialize(new RoomLogConfiguration());
        mRepositoryDataBase = new RepositoryDataBase(ctx.getApplicationContext(), roomLogConfiguration);
    }

    public DBHandler(Context ctx, RoomLogConfiguration logger) {
        roomLogConfiguration = logger;
        mRepositoryDataBase = new RepositoryDataBase(ctx.getApplicationContext(), roomLogConfiguration);
    }


    @Override
    public void initialize(ILogConfiguration logConfiguration) {
        // Any configuration that is not a RoomLogConfiguration throws ClassCastException here;
        // setConfiguration has the same rule.
        roomLogConfiguration = (RoomLogConfiguration) logConfiguration;
    }



    @Override
    public boolean isLoggable(int level) {
        // None of the log methods in this class call this; their filtering happens in isLogSavable
        // instead.
        return level >= roomLogConfiguration.getDefaultLogLevel();
    }

    @Override
    public void log(int priority, String message, Throwable exception) {
        LogEntry entry = new LogEntry();
        entry.setMessage(message);
        entry.setSeverity(priority);
        // Only message and severity are copied into the entry before Utils converts it to a
        // LogEntity.
        saveLogIntoDatabase(Utils.generateLogEntityFromLogEntry(entry));
    }

    @Override
    public void log(int priority, String message, String tag, Throwable exception) {
        LogEntry entry = new LogEntry();
        entry.setMessage(message);
        entry.setSeverity(priority);
        LogEntity logEntity = Utils.generateLogEntityFromLogEntry(entry);
        // After conversion, this overload writes the tag string into the date field, sets
        // ingestion to 0 and sets status to the priority. With priority 1 or more, the entity
        // passes the status check in isLogSavable, provided that 0 is not the pending-ingestion
        // value.
        logEntity.date = tag;
        logEntity.ingestion = 0;
        logEntity.status = priority;
        saveLogIntoDatabase(logEntity);
    }

    @Override
    public void log(LogEntry logEntry) {
        // A null entry is dropped silently.
        if(logEntry != null) {
            saveLogIntoDatabase(Utils.generateLogEntityFromLogEntry(logEntry));
        }
    }

    @Override
    public ILogConfiguration getConfiguration() {
        return roomLogConfiguration;
    }

    @Override
    public void setConfiguration(ILogConfiguration rlog) {
        roomLogConfiguration = (RoomLogConfiguration) rlog;
    }

    private void saveLogIntoDatabase(LogEntity entity) {

        Log.d("zzzz","when saved a log entity, ingestion : " + entity.ingestion);

        if(isLogSavable(entity)) {
            // Passing this handler as the callback routes the insert result to
            // dbOperationCompleted, which closes the database afterwards.
            mRepositoryDataBase.insertEntityIntoDb(entity, this);
        }
    }

    @Override
    public void dbOperationCompleted(DBResponse response) {
        Log.d(TAG, "operation completed, response : " + response.getResult().toString());
        // Each handled result ends by closing the database. Because of that, every insert issued
        // by this handler opens and closes it once.
        switch (response.getResult()) {
            case SUCCESS_WITH_LOGS:
                //log success operation
                logAllLogs(response.getLogs());
                //Closing room instance after
                mRepositoryDataBase.closeDB();
                break;
            case SUCCESS_NO_LOGS:
                //log success operation
                logToConsole("Operation completed success");
                //Closing room instance after
                mRepositoryDataBase.closeDB();
                break;
            case ERROR:
                logToConsole("error in db query : " + response.getErrors());
                //Closing room instance after
                mRepositoryDataBase.closeDB();
                break;
        }

    }

    /**
     * Results go to the caller's callback, not to dbOperationCompleted, so the database is not
     * closed automatically here; the same holds for the forwarding methods below.
     */
    public void logAllEntries(IDatabaseCallback callback) {
        mRepositoryDataBase.getAllEntitiesFromDB(callback);
    }


    public void getLogsFromDate(Date date, IDatabaseCallback callback) {
        mRepositoryDataBase.getLogsFromDate(date, callback);
    }

    public void deleteLogsAfterDate(Date date, IDatabaseCallback callback) {
        mRepositoryDataBase.deleteOlderLogsFromDate(date, callback);
    }

    public void ingestedCompleted(IDatabaseCallback callback, boolean ingested) {
        mRepositoryDataBase.updateIngestionStatus(callback,ingested);
    }

    public void deleteLogsByIdRange(IDatabaseCallback callback, int startId, int endId) {
        mRepositoryDataBase.deleteLogsBysByIdRange(startId, endId, callback);
    }

    public void deleteLogsByStatus(IDatabaseCallback callback, int status) {
        mRepositoryDataBase.deleteLogsByStatus(status, callback);
    }

    public void cleanLast7DaysLogs(IDatabaseCallback callback){
        mRepositoryDataBase.cleanLast7DaysLogs(callback);
    }

    /**
     * The hour count is passed through unchanged; this handler does no range check on it.
     */
    public void cleanLastXHoursLogs(final int hours, final IDatabaseCallback databaseCallback){
        mRepositoryDataBase.cleanLastXHoursLogs(hours,databaseCallback);
    }
    //Logging operations

    private void logAllLogs(List<LogEntity> logs) {
        logToConsole(" logs obtained:");
        for (LogEntity entity : logs) {
            logToConsole(" log id:" + entity.event_id +", date : " + entity.date+ ", msg:" + entity.message);
        }
    }

    private void logToConsole(String msg) {
        Log.d(TAG, msg);
    }


    /**
     * An entity marked pending-to-ingest is never saved. Otherwise, it is saved when status is at
     * least MIN_LEVEL or logLevel is at least the configured default. For example, with status 0,
     * logLevel 3 and default 4, the entity is rejected; with status 2 it is saved.
     */
    public boolean isLogSavable(LogEntity logEntity) {
        if(logEntity.ingestion != Ingestion.PENDING_T0_INGEST.getValue()) { // if active ingestion so no logs should be saved
            return logEntity.status >= MIN_LEVEL || logEntity.logLevel >= roomLogConfiguration.getDefaultLogLevel();
        }
        return false;
    }

    public void setToBeIngested(IDatabaseCallback databaseCallback) {
        Log.d("zzzz", "new ingestion : " + Ingestion.PENDING_T0_INGEST.getValue());
        // Asks the repository to mark logs at least seven days old with the pending-ingestion
        // value. Any entity that later arrives carrying that value is then refused by
        // isLogSavable.
        mRepositoryDataBase.updateRetrieveValueFor7DayOldLogs(Ingestion.PENDING_T0_INGEST, databaseCallback);
    }

    public void getLogsByStatus(IDatabaseCallback dbCallback) {
        mRepositoryDataBase.getLogsByStatus(dbCallback);
    }

    /**
     * Lets callers close the database after operations that used their own callback.
     */
    public void closeDB() {
        mRepositoryDataBase.closeDB();
    }
}
