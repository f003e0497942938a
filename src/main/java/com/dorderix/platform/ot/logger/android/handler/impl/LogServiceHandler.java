/*
 * Posts each log entry as a LogDTO to an HTTP log-intake API, using a Retrofit service obtained
 * from ApiAdapter for a DataDogLogConfiguration. The priority overload checks isLoggable, builds a
 * LogEntry and hands it to log(LogEntry), which fills in the DTO and enqueues the request. Calling
 * log(LogEntry) directly skips the level check. Responses and failures are only printed to
 * standard output.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import com.dorderix.platform.ot.logger.android.handler.impl.api.ApiAdapter;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.LogDTO;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.Logger;
import com.dorderix.platform.ot.logger.android.handler.impl.api.service.ApiService;
import com.dorderix.platform.ot.logger.android.handler.impl.configuration.DataDogLogConfiguration;
import com.dorderix.platform.ot.logger.core.IHandler;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.model.Argument;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogServiceHandler implements IHandler {

    public final static String LOG_TAG = "LogServiceHandler";
    private ApiService dataDogApiService;

    private DataDogLogConfiguration dataDogLogConfiguration;


    public LogServiceHandler(DataDogLogConfiguration dataDogLogger) {
        initialize(dataDogLogger);
    }

    public LogServiceHandler() {
        initialize(new DataDogLogConfiguration());
    }


    @Override
    public void initialize(ILogConfiguration logConfiguration) {
        dataDogLogConfiguration = (DataDogLogConfiguration) logConfiguration;
        // The service is built once from this configuration; setConfiguration replaces the field
        // but not the service.
        dataDogApiService = ApiAdapter.getApiService(dataDogLogConfiguration);


    }

    @Override
    public boolean isLoggable(int level) {
        return level >= dataDogLogConfiguration.getDefaultLogLevel();
    }

    @Override
    public void log(int priority, String message, Throwable exception) {
        if(isLoggable(priority)) {
            LogEntry entry = new LogEntry();
            entry.setSeverity(priority);
            entry.setMessage(message);
            entry.setThrowable(exception);
            log(entry);
        }
    }

    @Override
    public void log(int priority, String message, String tag, Throwable exception) {

    }

    @Override
    public void log(LogEntry logEntry) {

        if(logEntry != null) {
            LogDTO dto = new LogDTO();
            dto.setMessage(logEntry.getMessage());
            dto.setService(dataDogLogConfiguration.getDataDogServiceName());
            // Severity is taken from the entry's priority, and the host is always "mobile".
            dto.setSeverity(toSeverityName(logEntry.getSeverity()));
            dto.setHost("mobile");
            dto.setLogger(new Logger());
            dto.getLogger().setName(dataDogLogConfiguration.getDataDogLoggerName());
            dto.getLogger().setVersion(dataDogLogConfiguration.getDataDogComponentVersion());
            dto.getLogger().setThread_name(getClass().getName());

            List<String> stringArguments = new ArrayList<>();

            // Each argument's toString becomes one tag string, kept in argument order.
            for (Argument argument : logEntry.getArguments()) {
                stringArguments.add(argument.toString());
            }

            dto.setTags(stringArguments);


            // The first parameter joins environment and version; for example, environment "prod"
            // and version "1.2" give "env:prod,version:1.2". The second parameter is the literal
            // "gzip".
            Call<Object> call = dataDogApiService.postNewLog("env:"+ dataDogLogConfiguration.getDataDogHostEnvironmentName() + ",version:" + dataDogLogConfiguration.getDataDogComponentVersion(), "gzip", dto);

            // enqueue returns immediately and the callback runs later, so log does not wait for
            // the request and nothing is retried.
            call.enqueue(new Callback<Object>() {

                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    if (response.isSuccessful()) {
                        // Inside this anonymous Callback, getClass names the anonymous class
                        // rather than LogServiceHandler.
                        System.out.println(getClass().getName()+ "zzzz>> SUCCESS  ingestion call to "+ dataDogLogConfiguration.getDataDogSenLogsBaseUrl());
                    } else {
                        System.out.println(getClass().getName()+ "zzzz>> ERROR ingestion call to " + dataDogLogConfiguration.getDataDogSenLogsBaseUrl());
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    System.out.println(getClass().getName()+ "zzzz>> onfailure on api call : " + t.getMessage());
                }
            });
        }

    }

    /**
     * Maps an Android priority to a severity name by threshold. ASSERT (7) and ERROR (6) give
     * "error", 5 gives "warn", 4 gives "info", and DEBUG (3), VERBOSE (2) or anything lower gives
     * "debug".
     */
    private static String toSeverityName(int priority) {
        if (priority >= Log.ERROR) {
            return "error";
        }
        if (priority >= Log.WARN) {
            return "warn";
        }
        if (priority >= Log.INFO) {
            return "info";
        }
        return "debug";
    }

    @Override
    public ILogConfiguration getConfiguration() {
        return dataDogLogConfiguration;
    }

    @Override
    public void setConfiguration(ILogConfiguration dataDogLogConfiguration) {
        // A configuration of any other type throws ClassCastException.
        this.dataDogLogConfiguration = (DataDogLogConfiguration) dataDogLogConfiguration;
    }





}
