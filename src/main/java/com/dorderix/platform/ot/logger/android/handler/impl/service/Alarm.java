/*
 * Runs log maintenance when an AlarmManager broadcast arrives. Each onReceive cleans old logs,
 * asks AppCatsHandler whether a retrieve job is due, then starts the ingestion loop. The loop
 * checks for pending logs through HelperRetriver, fetches one block, sends it through
 * LogsIngestation, and marks that block's record range as succeeded or failed. It then checks
 * again, repeating until the pending count is zero or a null or empty block comes back. Each step
 * runs inside the previous step's IDatabaseCallback, and setAlarm, setRepeatingAlarm and
 * cancelAlarm all use one PendingIntent aimed back at this class.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.AppCatsHandler;
import com.dorderix.platform.ot.logger.android.handler.impl.DBHandler;
import com.dorderix.platform.ot.logger.android.handler.impl.LogsIngestation;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.DBResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.IDatabaseCallback;
import com.dorderix.platform.ot.logger.android.retriever.model.HelperRetriver;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.util.List;

public class Alarm extends BroadcastReceiver {

    /**
     * Built from the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName() + "zzzz>>";
    /**
     * Static so the instance the system creates through the no-argument constructor when the
     * broadcast fires still sees the configuration passed to an earlier Alarm(conf) in the same
     * process; if none was passed, cleanLogs throws a NullPointerException.
     */
    private static ILogConfiguration configuration;


    /**
     * Assigned by initAlarmManager before each scheduling call and set back to null by
     * cancelAlarm.
     */
    AlarmManager am;
    DBHandler dbHandler;

    public Alarm() {
    }

    /**
     * Writes the static field, so the new configuration is seen by every Alarm instance, including
     * ones already created.
     */
    public Alarm(ILogConfiguration conf) {
        this.configuration = conf;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "On receive method triggered");

        //1. clean older logs than X, or last 7 days
      cleanLogs(context);

        //2. verify whether the retrieve job has to be executed
        new AppCatsHandler(context, configuration).verifyRetrieveExecution();

        //3. verify if logs have being ingested
        startIngestionProcess(context);
    }

    /**
     * Uses a fresh DBHandler and closes it from the completion callback, so the database stays
     * open until the clean reports back.
     */
    private void cleanLogs(Context context) {
        Log.d(TAG, "executing clean logs task");
        dbHandler = new DBHandler(context);
        IDatabaseCallback callback;
        int hoursHoldingLogs = configuration.getHoursHoldingLogs();
        callback = new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {
                Log.d(TAG, "Clean logs task executed");
                dbHandler.closeDB();
            }
        };

        // A retention below one hour, such as 0 or a negative value, falls back to the seven-day
        // clean; a value like 48 deletes through cleanLastXHoursLogs(48).
        if ( hoursHoldingLogs < 1) {
            dbHandler.cleanLast7DaysLogs(callback);
        } else {
            dbHandler.cleanLastXHoursLogs(hoursHoldingLogs, callback);
        }


    }

    /**
     * Entry and re-entry point of the ingestion loop: it is called from onReceive and again after
     * each block's status update, and the loop stops here once the result is null or its count is
     * zero.
     */
    private void startIngestionProcess(final Context context) {
        Log.d(TAG, "inside startIngestionProcess: ");

        HelperRetriver.getInstance(configuration).areLogsPendingToIngest(context, new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {

                if (result != null && result.getCount() > 0 ) {
                    Log.d(TAG, "startIngestionProcess: logs Pending to ingest, starting ingestion process");
                    getBlockOfLogsToIngest(context);
                } else {
                    Log.d(TAG, "startIngestionProcess: no logs pending to ingest, Ingestion finished");
                }
            }
        });
    }

    /**
     * Fetches the next block of pending logs; a null result or an empty list ends the loop without
     * updating any status.
     */
    private void getBlockOfLogsToIngest(final Context context) {

        HelperRetriver instance = HelperRetriver.getInstance(configuration);
        Log.d(TAG, " getting LogsBlockToIngest");

        instance.getLogsBlockToIngest(context, new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {

                if (result != null && result.getLogsEntry() != null && !result.getLogsEntry().isEmpty()) {
                    ingestListOfLogs(result, context);
                } else {
                     Log.d(TAG, " getting LogsBlockToIngest: there are log to be ingested but list to ingest is empty");
                }
            }
        });

    }

    /**
     * The block's result is final so the callback below can still read its bottom and top record
     * indexes.
     */
    private void ingestListOfLogs(final DBResponse result, final Context context) {

        List<LogEntry> logsToIngest = result.getLogsEntry();

        LogsIngestation ingestation = new LogsIngestation(context);
        Log.d(TAG, "ingestListOfLogs");
        ingestation.log(logsToIngest, new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse response) {

                // the record range comes from the block that was sent, not from the ingestion response
                switch (response.getResult()) {
                    // Only ERROR marks the range as failed; every other result value takes the
                    // success path.
                    case ERROR:
                        Log.d(TAG, "Ingestion process failed for range from " + result.getBottomRecordIndex() + " to " + result.getTopRecordIndex());
                        updateFailedIngestionStatus(result, context);
                        break;
                    default:
                        Log.d(TAG, "ingestion completed  success from " + result.getBottomRecordIndex() + " to " + result.getTopRecordIndex());
                        updateSuccessIngestionStatus(result, context);
                        break;
                }
            }
        });

    }

    /**
     * Marks the sent range as failed, then re-enters startIngestionProcess to look for further
     * pending logs.
     */
    private void updateFailedIngestionStatus(DBResponse result, final Context context) {
        HelperRetriver.getInstance(configuration).finishIngestionWithErrors(context,
                result.getBottomRecordIndex(), result.getTopRecordIndex(),new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {

                Log.d(TAG, "update status process to failed : " + result.getResult());
                startIngestionProcess(context);
            }
        });
    }

    /**
     * Marks the sent range as ingested and, like the failure path, re-enters startIngestionProcess
     * once the update completes.
     */
    private void updateSuccessIngestionStatus(DBResponse result, final Context context) {

        HelperRetriver.getInstance(configuration).finishIngestionSuccess(context,
                result.getBottomRecordIndex(), result.getTopRecordIndex(), new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {
                Log.d(TAG, "update status process to success: " + result.getResult());
                startIngestionProcess(context);

            }
        });

    }

    private void deleteOlderLogs(Context context) {
        dbHandler = new DBHandler(context);
        IDatabaseCallback callback;
        int hoursHoldingLogs = configuration.getHoursHoldingLogs();;
        callback = new IDatabaseCallback() {
            @Override
            public void dbOperationCompleted(DBResponse result) {
                switch (result.getResult()) {
                    case ERROR:
                        Log.d(TAG, "error in cleaning logs after ingestion : " + result.getErrors());
                        break;
                    default:
                        Log.d(TAG, " logs deleted after ingestion ");
                }

            }
        };

        if (hoursHoldingLogs < 24) {
            dbHandler.cleanLast7DaysLogs(callback);
        } else {
            dbHandler.cleanLastXHoursLogs(hoursHoldingLogs, callback);
        }

    }

    /**
     * Schedules one alarm at wall-clock time now plus alarmDelay milliseconds, so a delay of 60000
     * fires about a minute later. RTC_WAKEUP wakes the device if it is asleep. The PendingIntent
     * is the same on every call, so a new call replaces any alarm already set with it.
     */
    public void setAlarm(Context context, long alarmDelay) {
        initAlarmManager(context);
        PendingIntent pi = getPendingIntentForAlarmManager(context);

        //The time when the alarm should start
        //here is set as current time plus alarmDelay.
        //For instance if you're calling setAlarm the same time you call start the service,
        //you can let the alarmDelay as 0
        long when = System.currentTimeMillis();         // Time since Jan. 1, 1970.
        long delta = alarmDelay;                           // Offset in milliseconds.
        long time = when + delta;

        am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    /**
     * Starts at the same time as setAlarm, then repeats every intervalTime milliseconds until
     * cancelAlarm cancels the matching PendingIntent.
     */
    public void setRepeatingAlarm(Context context, long alarmDelay, long intervalTime){

        initAlarmManager(context);
        PendingIntent pi = getPendingIntentForAlarmManager(context);

        //The first alarm fires at current time plus alarmDelay, then every intervalTime.
        long when = System.currentTimeMillis();         // Time since Jan. 1, 1970.
        long delta = alarmDelay;                           // Offset in milliseconds.
        long time = when + delta;

        am.setRepeating(AlarmManager.RTC_WAKEUP, time, intervalTime, pi);
    }

    private void initAlarmManager(Context context) {
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Request code 0, no flags and an explicit Intent for Alarm make this PendingIntent match the
     * one cancelAlarm builds, which lets am.cancel find the scheduled alarm.
     */
    private PendingIntent getPendingIntentForAlarmManager(Context context) {
        /**
         * Set the Pending Intent parameters
         */
        int requestId = 0;
        int flags = 0;
        Intent intentBrCsr = new Intent(context, Alarm.class);
        return PendingIntent.getBroadcast(context, requestId, intentBrCsr, flags);
    }

    /**
     * Rebuilds the same PendingIntent that getPendingIntentForAlarmManager returns, cancels it,
     * then clears am; a later setAlarm fetches the service again.
     */
    public void cancelAlarm(Context context) {

        Log.d("zzzz->Alarm", "called cancel alarmmmmn");
        initAlarmManager(context);

        if (am!= null) {
            /**
             * Set the Pending Intent parameters
             */
            int requestId = 0;
            int flags = 0;
            Intent intentBrCsr = new Intent(context, Alarm.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, requestId, intentBrCsr, flags);
            am.cancel(pi);
            Log.d("zzzz", "cancelled alarm with am.cancel(pi)   ");
            am = null;
        }
    }

    private void wakelockRelease() {

    }


    private void insertTestingValueIntoDB(Context context) {
        Log.d("zzzz->Alarm", "inserting values into db from Alarm.");
        dbHandler = new DBHandler(context);

        dbHandler.log(Log.WARN, "test log msg", null);
        Log.d("zzzz", "en teoria ya se inserto el log...");
    }

}
