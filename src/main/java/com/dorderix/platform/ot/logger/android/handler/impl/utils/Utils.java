/*
 * Helpers for storing and uploading logs. They convert between in-memory LogEntry, stored
 * LogEntity and upload LogDTO objects, and store arguments as comma-joined "type.name:value" text.
 * They also format and parse dates with one fixed pattern, work out cutoff dates, check network
 * reachability and build DBResponse results.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.api.model.DDError;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.LogDTO;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.Logger;
import com.dorderix.platform.ot.logger.android.handler.impl.configuration.DataDogLogConfiguration;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.DBResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.Ingestion;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.db.LogEntity;
import com.dorderix.platform.ot.logger.core.enums.Level;
import com.dorderix.platform.ot.logger.core.model.Argument;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Utils {
    public static final String EMPTY_STRING = "";
    public final static String SERVICE_CONFIGURATION = "service_config";
    private static final String TAG = Utils.class.getName();
    /**
     * The trailing 'Z' is literal text, not a zone field, so the time it shows depends on the zone
     * of the formatter that writes it.
     */
    private static final String DATA_DOG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static String convertStringArrayToBDStringFormat(List<String> stringList) {
        String result = EMPTY_STRING;
        // Checking inputs
        if (stringList == null || stringList.size() == 0) {
            return result;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringList.size(); i++) {
            // Null or blank items are skipped and the last comma is then removed, so ["a", " ",
            // "b"] becomes "a,b".
            if (!isStringEmpty(stringList.get(i))) stringBuilder.append(stringList.get(i) + ",");
        }
        if (stringBuilder.length() > 0) stringBuilder.deleteCharAt(stringBuilder.length() - 1);

        return stringBuilder.toString();
    }

    public static String formatDateToString(Date dateToFormat) {
        SimpleDateFormat dataFormat = new SimpleDateFormat(DATA_DOG_DATE_FORMAT);
        return dataFormat.format(dateToFormat);
    }

    public static Date formatDateToStringUTC(Date dateToFormat) {
        // --- converting date to utc---//
        SimpleDateFormat utcFormat = new SimpleDateFormat(DATA_DOG_DATE_FORMAT);
        // The time is formatted in UTC and then parsed back in the default zone, so the result is
        // shifted by the zone offset. At UTC+2, 10:00 local time (08:00 UTC) becomes a Date of
        // 08:00 local, and formatDateToString then prints the UTC time of day.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatStringToDate(utcFormat.format(dateToFormat));
    }

    public static Date formatStringToDate(String dateToConvert) {
        SimpleDateFormat bdFormat = new SimpleDateFormat(DATA_DOG_DATE_FORMAT);
        Date result = null;
        try {
            // Text that cannot be parsed prints a stack trace and returns null, so callers must
            // handle a null Date.
            result = bdFormat.parse(dateToConvert);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static LogEntity generateLogEntityFromLogEntry(LogEntry logEntry) {
        Integer  intZero = 0;
        if (logEntry == null) {
            Log.d(TAG, "log entry is null ");
            // A null entry still produces a storable entity at WTF level, with empty text fields
            // and the literal text "throwable".
            return new LogEntity(Utils.formatDateToString(Utils.formatDateToStringUTC(new Date())), "", Level.WTF.getValue(), EMPTY_STRING, EMPTY_STRING, intZero, Ingestion.CREATED.getValue(), "throwable");
        }
        // The stamp is the current UTC-shifted time, not a time taken from the entry. Arguments
        // are flattened to "type.name:value" and comma-joined, and the throwable is stored as its
        // printed stack trace or "no exception".
        LogEntity logEntity = new LogEntity(Utils.formatDateToString(Utils.formatDateToStringUTC(new Date())),
                logEntry.getMessage(),
                logEntry.getSeverity(),
                logEntry.getTag(),
                convertStringArrayToBDStringFormat(getListStringFromListArguments(logEntry.getArguments())),
                intZero,
                Ingestion.CREATED.getValue(),
                getStackTrace(logEntry.getThrowable()));
        return logEntity;
    }

    /**
     * Convert a list of {@link LogEntity} to a list of {@link  LogEntry}
     *
     * @param logEntityList the entities to convert
     * @return the converted entries, empty if there is nothing to convert
     */

    public static List<LogEntry> getListOfLogsEntryFromLogEntityList(List<LogEntity> logEntityList) {
        List<LogEntry> lEntries = new ArrayList<>();
        if (logEntityList != null && logEntityList.size() != 0) {
            for (LogEntity lEntity : logEntityList) {
                lEntries.add(generateLogEntryFromLogEntity(lEntity));
            }
        }
        return lEntries;
    }

    /**
     * Generate a Log entry using a Log Entity
     *
     * @param logEntity the entity to convert
     * @return the generated entry
     */

    public static LogEntry generateLogEntryFromLogEntity(LogEntity logEntity) {
        // The stored throwable text becomes the message of a new generic Throwable, so the
        // original exception class is not restored.
        LogEntry logEntry = new LogEntry(logEntity.logLevel,
                logEntity.tags,
                logEntity.message,
                new Throwable(logEntity.throwable),
                getListArgumentsFromString(logEntity.attributes),
                logEntity.date
        );
        return logEntry;
    }

    private static long getDayInMilliseconds() {
        // 86,400,000 ms, which fits in int arithmetic before widening to long.
        return 24 * 60 * 60 * 1000;
    }

    public static List<Argument> getListArgumentsFromString(String stringFormat) {
        List<Argument> arguments = new ArrayList<>();
        if (stringFormat != null && stringFormat.trim().length() > 0) {
            // Reverses getListStringFromListArguments: "int.count:5" becomes type "int", name
            // "count" and value "5". Every piece must contain both ':' and '.', or the array
            // indexing throws; values must not contain commas or colons, and types must not
            // contain dots, for the round trip to hold.
            List<String> stringList = Arrays.asList(stringFormat.split(","));
            for (String argument : stringList) {
                String[] split = argument.split(":");
                String[] type_name = split[0].split("\\.");
                Argument auxArgument = new Argument(type_name[0], type_name[1], split[1]);
                arguments.add(auxArgument);
            }
        }
        return arguments;
    }

    public static List<String> getListStringFromListArguments(List<Argument> argumentList) {
        List<String> attributes = new ArrayList<String>();
        if (argumentList != null && argumentList.size() > 0) {
            for (int i = 0; i < argumentList.size(); i++) {
                // The layout here must match what getListArgumentsFromString splits on.
                String attribute = argumentList.get(i).getArgumentType() + "." + argumentList.get(i).getName() + ":" + argumentList.get(i).getValue();
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * Checks if a string is null, empty or only spaces.
     *
     * @param stringToValidate The string to be validated
     * @return <b>true</b> if the <code>stringToValidate</code> is null, empty or only spaces.
     * <b>false</b> otherwise
     */
    public static boolean isStringEmpty(String stringToValidate) {
        return stringToValidate == null
                || stringToValidate.length() == 0
                || stringToValidate.trim().length() == 0;
    }

    public static LogEntity getHardcodedLogEntity() {
        // A fixed-content entity stamped with the current default-zone time, without the UTC shift
        // used by generateLogEntityFromLogEntity.
        return new LogEntity(Utils.formatDateToString(new Date()), "test_serv2", 1, "tags", "attr", 1, 1, EMPTY_STRING);
    }

    public static boolean isInternetConnectionAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On API 23 and later, the active network counts only if it has a Wi-Fi, cellular,
        // Ethernet or Bluetooth transport; this checks which transport is present, not whether the
        // connection is validated. Older versions use NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities =
                    manager.getNetworkCapabilities(network);
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            );
        } else {
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    /**
     * Determines if a logEntity can be saved.
     * @param logEntity the log entity to check
     * @return true if it is not pending to be ingested and its status or level allows it.
     */
    public static boolean isLogSavable(LogEntity logEntity){
        // Status 0 with level 5 is savable, status 1 with level 2 is savable, and status 0 with
        // level 3 is not; anything whose ingestion equals PENDING_T0_INGEST is never savable.
        return (logEntity.ingestion != Ingestion.PENDING_T0_INGEST.getValue() && (logEntity.status >= 1 || logEntity.logLevel >= 5));
    }

    /**
     * @return the actual Date minus 7 days
     */
    public static Date get7DaysOldDate() {
        return getXDaysOldDate(7);
    }

    public static Date getXDaysOldDate(int xNumber) {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        // Counts back from the UTC-shifted now; Calendar subtraction rolls over month and year
        // boundaries.
        c.setTime(Utils.formatDateToStringUTC(date));
        c.add(Calendar.DATE, -xNumber);
        c.getTime();
        return c.getTime();
    }

    public static Date getXHoursOldDate(int xNumber) {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(Utils.formatDateToStringUTC(date));
        // Calendar.HOUR with add moves by whole hours, so 3 gives three hours before the shifted
        // now.
        c.add(Calendar.HOUR, -xNumber);
        return c.getTime();
    }

    /**
     * Convert a list of LogEntries to a list of LogDTOs acording to the request to send logs to dataDog.
     *
     * @param logEntities the entries to convert
     * @return the converted DTOs, or null if there is nothing to convert
     */
    public static List<LogDTO>  getBlocksOfArraysLogs(List<LogEntry> logEntities) {
        LogDTO oLogDTO;
        if (logEntities == null || logEntities.size() == 0) {
            // Returns null rather than an empty list, so callers must null-check.
            return null;
        }
        // One configuration object provides the service name, logger name and version for every
        // DTO in the batch.
        DataDogLogConfiguration config = new DataDogLogConfiguration();
        List<LogDTO> lDto = new ArrayList<>();
        for (int i = 0; i < logEntities.size(); i++) {
            oLogDTO = new LogDTO();
            LogEntry oLEntry = logEntities.get(i);
            // Each entry needs a non-null throwable and argument list; entries built by
            // generateLogEntryFromLogEntity always have a Throwable. An unparseable date leaves
            // the DTO date null.
            oLogDTO.setDate(Utils.formatStringToDate(oLEntry.getDate()));
            oLogDTO.setError(new DDError(oLEntry.getThrowable().toString()));
            oLogDTO.setMessage(oLEntry.getMessage());
            oLogDTO.setService(config.getDataDogServiceName());
            oLogDTO.setSeverity(Utils.levelParse(oLEntry.getSeverity()));
            oLogDTO.setHost("mobile");
            oLogDTO.setLogger(new Logger());
            oLogDTO.getLogger().setName(config.getDataDogLoggerName());
            oLogDTO.getLogger().setVersion(config.getDataDogComponentVersion());
            List<String> lArguments = new ArrayList<>();
            for (Argument oArgument : oLEntry.getArguments()) {
                lArguments.add(oArgument.toString());
            }
            oLogDTO.setTags(lArguments);
            lDto.add(oLogDTO);
        }
        return lDto;
    }

    public static String levelParse(Integer newLevel) {
        // Maps 1 to 6 to level names; any other value, or null, returns null. The map is rebuilt
        // on each call.
        Map<Integer, String> levels = new HashMap<>();
        levels.put(1, "VERBOSE");
        levels.put(2, "DEBUG");
        levels.put(3, "INFO");
        levels.put(4, "WARN");
        levels.put(5, "ERROR");
        levels.put(6, "WTF");
        return levels.get(newLevel);
    }

    public static String getStackTrace(final Throwable throwable) {
        // For a non-null throwable, returns the full printed trace including any causes.
        if (throwable == null) return "no exception";
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    // ----------------------------- DBResponse generation functions ----------------------------- //

    public static DBResponse getDBResponseWithErrors(String errorMessage){
        // An error response carries only the message; the success variants below tell "no logs"
        // and "logs found" apart by their result value.
        return new DBResponse(null,errorMessage, DBResponse.ResultOperation.ERROR);
    }

    public static DBResponse getDBResponseWithoutLogs(){
        return new DBResponse(null,null, DBResponse.ResultOperation.SUCCESS_NO_LOGS);
    }

    public static DBResponse getDBResponseWithLogs(List<LogEntity> listOfLogs){
        return new DBResponse(listOfLogs,null, DBResponse.ResultOperation.SUCCESS_WITH_LOGS);
    }
}
