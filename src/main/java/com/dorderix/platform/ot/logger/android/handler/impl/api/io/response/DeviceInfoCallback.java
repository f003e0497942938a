/*
 * Receives the outcome of a device info request: the parsed response on success, or an error
 * string.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.io.response;

import com.dorderix.platform.ot.logger.android.handler.impl.api.model.DeviceInfoResponse;

public interface DeviceInfoCallback {
    void callCompletedSuccess(DeviceInfoResponse deviceInfoResponse);
    void callCompletedError(String response);
}
