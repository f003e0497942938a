/*
 * Builds a Retrofit implementation of IDeviceIntegratorServiceClient for a base URL, with RxJava 2
 * Observables as return types and a lenient Gson for JSON. Each createClient call builds a new
 * Retrofit instance, and nothing is cached.
 */
package com.dorderix.xrsvehicledatareporting.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeviceIntegratorService
{
    private static final String LOG_TAG = "DeviceIntegratorService";

    public static IDeviceIntegratorServiceClient createClient(String baseUrl)
    {
        return setupRetrofit(baseUrl)
                .create(IDeviceIntegratorServiceClient.class);
    }

    private static Retrofit setupRetrofit(String baseUrl)
    {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // Retrofit rejects a base URL whose path does not end in a slash, so baseUrl must end with
        // one for the relative v1 and v2 paths to resolve.
        return new Retrofit
                .Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }
}
