package com.dorderix.platform.ot.logger.android.handler.impl.api;

import com.dorderix.platform.ot.logger.android.handler.impl.api.service.ApiService;
import com.dorderix.platform.ot.logger.android.handler.impl.configuration.DataDogLogConfiguration;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the log intake API client on the configuration's intake base URL.
 */
public class ApiAdapter {

    private ApiAdapter() {
    }

    public static ApiService getApiService(DataDogLogConfiguration configuration) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(configuration.getDataDogSenLogsBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ApiService.class);
    }
}
