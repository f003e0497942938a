/*
 * Declares the HTTP endpoints that Retrofit implements: two compressed-data-set uploads that post
 * the same body type, and two GET lookups keyed by mobile and equipment identifiers. Each method
 * returns an Observable that makes the call on subscription and emits one Response, so non-2xx
 * status codes arrive as Response values while network failures arrive as errors.
 */
package com.dorderix.xrsvehicledatareporting.api;

import com.dorderix.xrsvehicledatareporting.api.data.model.CompressedDataSetData;
import com.dorderix.xrsvehicledatareporting.api.data.model.ConfigurationData;
import com.dorderix.xrsvehicledatareporting.api.data.model.PerformanceMonitoringSummaryData;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IDeviceIntegratorServiceClient
{
    /**
     * The ResponseBody comes back unparsed, and OkHttp requires it to be closed once it has been
     * read.
     */
    @POST("v1/processcompresseddataset")
    Observable<Response<ResponseBody>> postCompressedDataSetV1(@Body CompressedDataSetData compressedDataSet);

    /**
     * The V1 and V2 calls take the same body type; the five-argument CompressedDataSetData
     * constructor fills DeviceIdentifier and DeviceType instead of MobileIdentifier.
     */
    @POST("v2/processcompresseddataset")
    Observable<Response<ResponseBody>> postCompressedDataSetV2(@Body CompressedDataSetData compressedDataSet);

    /**
     * Retrofit leaves a null query argument out of the URL rather than sending an empty value.
     */
    @GET("v1/equipmentProfiles")
    Observable<Response<ConfigurationData>> getConfiguration(@Query("MobileIdentifier") String mobileId, @Query("EquipmentIdentifier") String equipmentId);

    @GET("v1/performancemonitoringsummaries")
    Observable<Response<PerformanceMonitoringSummaryData>> getPerformanceMonitoringSummary(@Query("MobileIdentifier") String mobileId, @Query("EquipmentIdentifier") String equipmentId, @Query("WorkerIdentifier") String workerIdentifier);
}
