/*
 * Wraps three device-service requests, for a token, device information and a GUID. Each is sent
 * asynchronously with Retrofit and reported through its own callback interface. Every request
 * builds a fresh Retrofit client from the configuration's base URL with a Gson converter, so a
 * change to that URL takes effect on the next call. None of the methods return data; results reach
 * the caller only through callCompletedSuccess or callCompletedError.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.call;

import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.api.env.Endpoints;
import com.dorderix.platform.ot.logger.android.handler.impl.api.io.response.DeviceInfoCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.api.io.response.GUIDCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.api.io.response.SimpleResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.DeviceInfoResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse.GuidResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.TokenBody;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.TokenResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.service.ApiService;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiCall {
    ILogConfiguration configuration;


    /**
     * The configuration is read at each request, for the base URL and the devices APK value.
     */
    public ApiCall(ILogConfiguration configuration){
        this.configuration= configuration;
    }

    public void startGetTokenCall( SimpleResponse simpleResponse){
         ApiService service= getRetrofitInstance();
         // The token body pairs a fixed user name with the id returned by Endpoints.getTokenId.
         TokenBody tBodyObj = new TokenBody( "SYSUSER", Endpoints.getTokenId()  );
         Log.d("zzzz","token: body ");
         // The configuration's devices APK value goes along as the second argument of the token
         // request.
         Call call= service.getTokenAPI(tBodyObj, configuration.getDevicesAPK());
         call.enqueue(new Callback<TokenResponse>() {
             @Override
             public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                 Log.d("zzzz","AppCatsHandler: token " + call.request()  );
                 // A failed or empty response is reported through callCompletedError, as is
                 // a transport failure in onFailure.
                 if(response != null && response.isSuccessful() && response.body() != null){
                     // Only the getUtUser field of the token response reaches the caller.
                     simpleResponse.callCompletedSuccess(response.body().getUtUser());
                 }else{
                     Log.d("zzzz","AppCatsHandler: token request failed. ");
                     simpleResponse.callCompletedError("token request failed ");
                 }
             }
             @Override
             public void onFailure(Call<TokenResponse> call, Throwable t) {
                 // A transport failure passes the throwable's message, which can be null.
                 simpleResponse.callCompletedError(t.getMessage());
             }
         });
    }

    public void getDeviceInfo(final DeviceInfoCallback deviceInfoCallback, String mobileDeviceId, String applicationId, String token ){
        final ApiService service= getRetrofitInstance();
        // Sends device id, application id, token and the devices APK value; on success the whole
        // DeviceInfoResponse body goes to the callback.
        Call call= service.getDeviceInfo(mobileDeviceId, applicationId, token, configuration.getDevicesAPK());
        call.enqueue(new Callback<DeviceInfoResponse>() {
            @Override
            public void onResponse(Call<DeviceInfoResponse> call, Response<DeviceInfoResponse> response) {
                // As with the token call, a non-success response logs and reports through
                // deviceInfoCallback.callCompletedError.
                if(response != null && response.isSuccessful() && response.body() != null){
                    deviceInfoCallback.callCompletedSuccess(response.body());
                }else{
                    Log.d("zzzz","AppCatsHandler: DeviceInfo request failed");
                    deviceInfoCallback.callCompletedError("DeviceInfo request failed ");
                }
            }
            @Override
            public void onFailure(Call<DeviceInfoResponse> call, Throwable t) {
                deviceInfoCallback.callCompletedError(t.getMessage());
            }
        });
    }

    public void getGUID(final GUIDCallback guidCallback, String uniqueId, String uuid, String token){
        ApiService service= getRetrofitInstance();
        // Unlike the token and device info requests, this one is not given the devices APK value.
        Call call= service.getGuid(uniqueId, uuid, token);
        // The body is parsed as an array, and the whole array is handed to guidCallback.
        call.enqueue(new Callback<GuidResponse[]>() {
            @Override
            public void onResponse(Call<GuidResponse[]> call, Response<GuidResponse[]> response) {
                // As with the other two calls, a non-success response here also reports through
                // callCompletedError.
                if(response != null && response.isSuccessful() && response.body() != null){
                    Log.d("zzzz","AppCatsHandler: GUID ENDPOINT "+ call.request().url().encodedPath());
                    Log.d("zzzz","AppCatsHandler: BODY "+ response.body().toString());
                    guidCallback.callCompletedSuccess(response.body());
                }else{
                    Log.d("zzzz","AppCatsHandler: GUID request failed");
                    guidCallback.callCompletedError("GUID request failed ");
                }
            }
            @Override
            public void onFailure(Call<GuidResponse[]> call, Throwable t) {
                guidCallback.callCompletedError(t.getMessage());
            }
        });
    }

    /**
     * Builds a new client on every call rather than reusing one. Retrofit's baseUrl throws
     * IllegalArgumentException when the URL is invalid or its path does not end in a slash. A bad
     * configured URL therefore surfaces here as an exception thrown to the caller of the public
     * method.
     */
    private ApiService getRetrofitInstance(){
        Retrofit retrofit= new Retrofit.Builder()
                .baseUrl(configuration.getDevicesBaseURL())
                .addConverterFactory( GsonConverterFactory.create())
                .build();

        return  retrofit.create(ApiService.class);
    }

}
