/*
 * Declares the operations on stored log entities: insert, update, deletes by id, id range, status
 * or age, queries, and updates to ingestion state. Every method except closeDB and
 * getLogsFromDateRange delivers its outcome through an IDatabaseCallback rather than a return
 * value.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB;

import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.Ingestion;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.LogEntity;

import java.util.Date;

public interface IRepositoryDataBase {
    void insertEntityIntoDb(LogEntity log, IDatabaseCallback callback);

    void updateEntity(LogEntity log, IDatabaseCallback callback);

    void deleteLogsBysById(int logID, IDatabaseCallback callback);

    void deleteLogsByStatus(int logStatus, IDatabaseCallback callback);

    void deleteOlderLogsFromDate(Date lastCreationDate, IDatabaseCallback callback);

    void getLogsToIngest(IDatabaseCallback callback);

    void updateIngestionStatus(IDatabaseCallback callback, boolean wasSuccessful);

    void closeDB();

    /**
     * The two ids bound the range of log ids, inclusive, whose ingestion status is set.
     */
    void ingestionSuccess(int logIdInitialRange, int logIdFinalRange, IDatabaseCallback callback);

    /**
     * Counterpart of ingestionSuccess, taking the same pair of bounding ids, for batches whose
     * ingestion did not succeed.
     */
    void ingestionFailed(int logIdInitialRange, int logIdFinalRange, IDatabaseCallback callback);

    void getLogsByStatus(IDatabaseCallback callback, int... statuses);

    void getLogsFromDate(Date date, IDatabaseCallback callback);

    /**
     * Returns its DBResponse to the caller instead of through a callback; date opens the window
     * and endDate closes it.
     */
    DBResponse getLogsFromDateRange(Date date, Date endDate);

    void cleanLast7DaysLogs(IDatabaseCallback callback);

    void cleanLastXHoursLogs(int hours, IDatabaseCallback callback);

    void getAllEntitiesFromDB(IDatabaseCallback callback);

    void deleteLogsBysByIdRange(int idBegin, int idEnd, IDatabaseCallback callback);

    void updateRetrieveValueForXDayOldLogs(int days, Ingestion ingestion, IDatabaseCallback callback);

    void updateRetrieveValueFor7DayOldLogs(Ingestion ingestion, IDatabaseCallback callback);
}
