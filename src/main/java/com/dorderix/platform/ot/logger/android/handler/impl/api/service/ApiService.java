/*
 * Declares five Retrofit calls: two post log records to an input endpoint, one authenticates a
 * device, one looks up device records by id, and one fetches app attributes for a device. Each
 * returns a Call that does nothing until executed or enqueued, and relative paths resolve against
 * the Retrofit base URL.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.service;

import com.dorderix.platform.ot.logger.android.handler.impl.api.model.DeviceInfoResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse.GuidResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.LogDTO;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.TokenBody;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.TokenResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface for IO Base Api Client
 *
 */

public interface ApiService {
    /**
     * Sends a whole list of records in one request body; postNewLog below sends a single record to
     * the same path with the same fixed headers.
     */
    @POST("input")
    @Headers({"DD-API-KEY:YOUR_DATADOG_API_KEY","User-Agent:ApiServiceClass","content-type:application/json","Accept:*/*"})
    Call<Object> postNewLog2(@Query("ddtags") String tag, @Query("contentEncoding") String contentEncoding, @Body List<LogDTO> body);

    @POST("input")
    @Headers({"DD-API-KEY:YOUR_DATADOG_API_KEY","User-Agent:ApiServiceClass","content-type:application/json","Accept:*/*"})
    Call<Object> postNewLog(@Query("ddtags") String tag, @Query("contentEncoding") String contentEncoding, @Body LogDTO body);

    @POST("devices/devices/authenticate")
    Call<TokenResponse> getTokenAPI(@Body TokenBody tokenBody, @Query("api_key") String apiKey);

    @GET("devices/devices/")
    Call<GuidResponse[]> getGuid(@Query("api_key") String apiKey, @Query("deviceIds") String deviceId, @Query("auth") String auth);

    /**
     * Parameter order puts auth before apiKey, the reverse of getGuid, so swapped arguments still
     * compile.
     */
    @GET("appcats/apps/{appId}/attribs/devices/{deviceId}")
    Call<DeviceInfoResponse> getDeviceInfo(@Path("appId") String appId, @Path("deviceId") String deviceId, @Query("auth") String auth, @Query("api_key") String apiKey);
}
