/*
 * Builds SQLite statement strings for the LogEntity table and the MLF_events table. Log rows move
 * between numeric status values: 2 queues them, 1 marks success, 3 marks failure, and a block
 * update sets 4. An ingestion run is tracked as an MLF_events row whose end_date stays null until
 * the update query closes it. Callers run the returned strings themselves.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.utils;

import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.LogEntity;
import com.dorderix.platform.ot.logger.android.retriever.UtilsIngestors;

import java.util.Locale;

public class UtilsQueries {

    /**
     * A count above zero means an ingestion event has started and not yet been closed.
     */
    public static String INGESTION_IN_PROGRESS_QUERY = "SELECT COUNT(*) FROM MLF_events WHERE "
            + "event LIKE 'ingestion' AND end_date IS NULL;";

    /**
     * The %s takes the end-date text; this closes every open ingestion event at once.
     */
    public static String UPDATE_INGESTION_EVENT_QUERY = "UPDATE MLF_events SET " +
            "end_date = '%s'" +
            " WHERE event LIKE 'ingestion' AND end_date IS NULL;";

    /**
     * Selects queued (2) or failed (3) rows, capped at the block size; there is no ORDER BY, so
     * which rows come back is not fixed by SQL.
     */
    public static String GET_BLOCK_OF_LOGS_TO_INGEST = "SELECT * FROM LogEntity WHERE "
            + "status = 2" + " OR status = 3" + " LIMIT " + UtilsIngestors.NUMBER_OF_LOGS_IN_BLOCKS;

    /**
     * Both %s bounds are inclusive; the quoted ids are compared as numbers because event_id has
     * integer affinity.
     */
    public static String UPDATE_BLOCK_OF_LOGS = "UPDATE LogEntity SET " +
            "status = 4" +
            " WHERE event_id >= '%s'" + " AND event_id <= '%s'";

    /**
     * The column order here matches the insert built by getQueryInsertLogEntity.
     */
    public static String getCreationTableQuery(String tableName) {
        return String.format(Locale.getDefault(),
                "CREATE TABLE IF NOT EXISTS '%s' (" +
                        "event_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "date1 TEXT, " +
                        "message TEXT, " +
                        "log_level INTEGER, " +
                        "tags TEXT, " +
                        "attributes TEXT, " +
                        "ingestion_attempts INTEGER, " +
                        "status INTEGER, " +
                        "throwable TEXT);", tableName);
    }

    public static String getCreationEventsTableQuery(String tableName) {
        return String.format(Locale.getDefault(),
                "CREATE TABLE IF NOT EXISTS '%s' (" +
                        "event_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "event TEXT, " +
                        "start_date TEXT, " +
                        "end_date TEXT);", tableName);
    }

    public static String getAllLogsQuery(String nameTable) {
        return String.format(Locale.getDefault(),
                "SELECT * FROM '%s' ", nameTable);
    }

    public static String getQueryInsertLogEntity(LogEntity logEntity, String tableName) {
        // Locale.ROOT keeps %d output in ASCII digits. The entity's ingestion value goes into
        // ingestion_attempts and its status into status. A null text field is written as the text
        // 'null', because %s renders null that way.
        return String.format(Locale.ROOT,
                "INSERT INTO %s (" +
                        "date1, " +
                        "message, " +
                        "log_level, " +
                        "tags, " +
                        "attributes, " +
                        "ingestion_attempts, " +
                        "status, " +
                        "throwable) VALUES ( '%s', " +
                        "'%s', %d, '%s', '%s', %d, %d, '%s');",
                tableName,
                escapeSqlValue(logEntity.date),
                escapeSqlValue(logEntity.message),
                logEntity.logLevel,
                escapeSqlValue(logEntity.tags),
                escapeSqlValue(logEntity.attributes),
                logEntity.ingestion,
                logEntity.status,
                escapeSqlValue(logEntity.throwable)
        );
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlValue(String value) {
        // For example, it's becomes it''s, which SQLite reads back as a single quote.
        return value == null ? null : value.replace("'", "''");
    }

    public static String getIngestionQuery(int attempts, String startDate) {
        // DATE() reduces the start to a bare day string; a date1 on that same day compares greater
        // as text, because it is longer and shares the prefix.
        return String.format(Locale.ROOT,
                "UPDATE LogEntity SET ingestion_attempts = %d" +
                        " WHERE date1 > DATE('%s');", attempts, startDate);
    }

    public static String getDeleteByIdQuery(int id) {
        return String.format(Locale.ROOT, "DELETE FROM LogEntity WHERE event_id = '%d'", id);
    }

    public static String getDeleteLogsByIdRangeQuery(int startIdRange, int endIdRange) {
        // Both bounds are exclusive, unlike the inclusive status ranges below: 10 and 20 deletes
        // ids 11 to 19.
        return String.format(Locale.ROOT, "DELETE FROM LogEntity WHERE " +
                "event_id > '%d' AND event_id < '%d' ", startIdRange, endIdRange);
    }

    public static String getDeleteByStatusQuery(int status) {
        return String.format(Locale.ROOT, "DELETE FROM LogEntity WHERE status = '%d' ", status);
    }

    public static String getQueryCleanLogsByDateAndNotIngested(String date) {
        // DATETIME() parses both sides, so rows are compared by time rather than as text; queued
        // rows (status 2) are kept.
        return String.format(Locale.getDefault(),
                "DELETE FROM LogEntity WHERE status != 2" +
                        " AND DATETIME(date1) < DATETIME('%s');", date);
    }

    public static String getQueryCleanWhere(String date) {
        // A bare WHERE fragment without the keyword, for calls that take a separate selection
        // clause; date1 is compared as text.
        return String.format(Locale.getDefault(),
                "status != 2" +
                        " AND date1 < DATE('%s')", date);
    }

    /**
     * Change all the logs that are neither ingested (1) nor pending (2) to status pending to be ingested (2)
     * @param startDate  the query will filter the logs from a specific date.
     * @return the update query
     */
    public static String setPendingToIngestQuery(String startDate) {
        // After the upload, getUpdateIngestionResultQuery settles every row left at status 2 in
        // one statement.
        return String.format(Locale.getDefault(),
                "UPDATE LogEntity SET status = 2" +
                        " WHERE date1 > DATE('%s')" +
                        " AND status != 1" +
                        " AND status != 2;", startDate);
    }

    public static String getUpdateIngestionResultQuery(boolean ingestionResult) {
        int newState;
        // true gives 1 and false gives 3; either way, the update applies to every row currently at
        // status 2.
        if (ingestionResult) {
            newState = 1;
        } else {
            newState = 3;
        }
        return String.format(Locale.ROOT,
                "UPDATE LogEntity SET status = %d" +
                        " WHERE status = 2;", newState);
    }

    public static String getLogsFromDateQuery(String date) {
        // The date is spliced into the pattern before formatting, so the trailing argument is
        // never used and the date must contain no '%'.
        return String.format(Locale.getDefault(), "SELECT * FROM LogEntity WHERE " +
                " date1 > DATE(\"" + date + "\")", date);
    }

    public static String getDeleteLogsOlderThanDate(String startDate) {
        // Deletes rows whose text is before the start of that day.
        return String.format(Locale.getDefault(), "DELETE FROM LogEntity WHERE date1 < DATE(\"%s\")", startDate);
    }

    public static String getLogsByStatusQuery(int... logStatuses) {
        StringBuilder query = new StringBuilder("SELECT * FROM LogEntity WHERE status = ");
        // With no statuses it falls back to 2; (1, 3) gives "status = 1 OR status = 3", with no
        // separator after the last value.
        if (logStatuses == null || logStatuses.length == 0) {
            query.append("2");
        } else {
            for (int i = 0; i < logStatuses.length; i++) {
                query.append(logStatuses[i]).append((i + 1) < logStatuses.length ? " OR status = " : "");
            }
        }
        return query.toString();
    }

    /**
     * Returns a query to update the status of logs to not ingested with error.
     * @param logIdInitialRange first log id of the range, inclusive
     * @param logIdFinalRange last log id of the range, inclusive
     * @return a query to be executed if the ingestion of a group of logs failed
     */
    public static String getIngestionFailedQuery(int logIdInitialRange, int logIdFinalRange){
        // Marks a failed block as 3 over an inclusive range, so it can be picked up again by
        // GET_BLOCK_OF_LOGS_TO_INGEST.
        return String.format(Locale.ROOT,
                "UPDATE LogEntity SET status = 3" +
                        " WHERE event_id >= '%d' AND event_id <= '%d'", logIdInitialRange, logIdFinalRange);
    }

    /**
     * Returns a query to update the status of the logs as ingested successfully.
     * @param logIdInitialRange first log id of the range, inclusive
     * @param logIdFinalRange last log id of the range, inclusive
     * @return a query to be executed if the ingestion of the logs was successful.
     */
    public static String getIngestionSuccessQuery(int logIdInitialRange, int logIdFinalRange){
        // Uses the same inclusive range rule as the failure query, so both can be called with the
        // same block bounds.
        return String.format(Locale.ROOT,
                "UPDATE LogEntity SET status = 1" +
                        " WHERE event_id >= '%d' AND event_id <= '%d'", logIdInitialRange, logIdFinalRange);
    }



}
