package com.pridatra.model;

/**
 * Stand-in for the Drive SDK's data callback (com.pridatra, an outside SDK that is not available).
 */
public interface GetDataCallback {
    void onDataReady(String dataType, String dataPayload);
}
