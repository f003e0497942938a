/*
 * Callback pair for calls whose success result is a plain string.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.io.response;

public interface SimpleResponse {
    void callCompletedSuccess(String getResponse);
    void callCompletedError(String response);
}
