/*
 * Sends batches of log entries to a log intake service over HTTP and reports the outcome back
 * through an IDatabaseCallback. The constructor builds a default DataDogLogConfiguration and
 * passes it to initialize, which stores it and gets an ApiService from ApiAdapter. log then
 * converts the entries and posts them asynchronously. Once Retrofit answers, log hands the
 * callback a response without logs on success, or an error response on any HTTP or transport
 * failure.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import android.content.Context;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.api.ApiAdapter;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.LogDTO;
import com.dorderix.platform.ot.logger.android.handler.impl.api.service.ApiService;
import com.dorderix.platform.ot.logger.android.handler.impl.configuration.DataDogLogConfiguration;
import com.dorderix.platform.ot.logger.android.handler.impl.repositoryDB.IDatabaseCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.utils.Utils;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogsIngestation {

    private String TAG= this.getClass().getSimpleName() +">>zzzz>>";
    private  ApiService dataDogApiService;
    /**
     * Sent with every post as the encoding argument of postNewLog2.
     */
    private static String ENCODING_TYPE= "gzip";
    private Context context;
    private DataDogLogConfiguration dataDogLogConfiguration;

    public LogsIngestation(Context context){
        // initialize runs before context is assigned, so nothing it does can rely on this.context.
        initialize(new DataDogLogConfiguration());
        this.context = context;
    }

    /**
     * Replaces both the configuration and the ApiService built from it; the argument must be a
     * DataDogLogConfiguration or the cast throws ClassCastException.
     */
    public void initialize( ILogConfiguration configuration ) {
        this.dataDogLogConfiguration = (DataDogLogConfiguration) configuration;
        this.dataDogApiService =  ApiAdapter.getApiService(this.dataDogLogConfiguration);
    }

    public void log(List<LogEntry> newLogs, final IDatabaseCallback alarmCallback){
        Log.d(TAG, "LogIngestation log: ");
        // Null or empty input returns without calling alarmCallback, so a caller waiting on
        // dbOperationCompleted gets no completion in this case.
        if(newLogs==null||newLogs.size()== 0){
            Log.d(TAG, "list of logs to ingest is empty or null: ");
            return;
        }
        Log.d(TAG, "LogIngestation log2 we have logs...: "+ newLogs.size());
        // Each entry becomes one log DTO, and each list element one element of the posted body.
        List<LogDTO> listOfArraysOfLogs= Utils.getBlocksOfArraysLogs(newLogs);
        String className = getClass().getName();
        System.out.println(className+ "zzzz >> block of logs array size:" + listOfArraysOfLogs.size());
        // Builds a tag string from the configured environment and version; for environment prod
        // and version 1.4 it reads env:prod,version:1.4.
        String paramName= "env:"+dataDogLogConfiguration.getDataDogHostEnvironmentName()+",version:"+ dataDogLogConfiguration.getDataDogComponentVersion();
        Call call= dataDogApiService.postNewLog2(paramName, ENCODING_TYPE, listOfArraysOfLogs);
        // enqueue returns at once; the result arrives later in onResponse or onFailure, and each
        // path calls dbOperationCompleted exactly once.
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // isSuccessful covers HTTP codes 200 to 299; any other code, such as 400 or 503,
                // takes the error branch with the same message used for transport failures.
                if (response.isSuccessful()) {
                    System.out.println(getClass().getName() +"zzzz>> SUCCESS array call to "+dataDogLogConfiguration.getDataDogSenLogsBaseUrl());
                    Log.d(TAG, "Resquest to DD successfully executed: code " + response.code() + " message: " + response.message());
                   alarmCallback.dbOperationCompleted( Utils.getDBResponseWithoutLogs());
                }else{
                    System.out.println(getClass().getName() +"zzzz>> ERROR array call to "+dataDogLogConfiguration.getDataDogSenLogsBaseUrl());
                    Log.d(TAG, "Resquest to DD failed: code " + response.code() + " message: " + response.message());
                    alarmCallback.dbOperationCompleted( Utils.getDBResponseWithErrors("ingestion error in class LogIngestation.java"));
                }
            }
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                System.out.println(getClass().getName()+"zzzz>>  array call onfailure on api call : "+ t.getMessage() );
                alarmCallback.dbOperationCompleted( Utils.getDBResponseWithErrors("ingestion error in class LogIngestation.java"));
            }
        });

    }


}
