/*
 * Receives a GUID lookup result as a GuidResponse array on success, or an error string otherwise.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.io.response;

import com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse.GuidResponse;

public interface GUIDCallback {
    void callCompletedSuccess(GuidResponse[] deviceInfoResponse);
    void callCompletedError(String response);
}
