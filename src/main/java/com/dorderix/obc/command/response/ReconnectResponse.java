/*
 * Decodes one signed result value from the payload of a reply and falls back to -1 when the reply
 * cannot be read.
 */
package com.dorderix.obc.command.response;

import com.dorderix.container.Logger;
import com.dorderix.utility.BitConverter;

public class ReconnectResponse extends ObcResponse {
    private static final String LOG_TAG = ReconnectResponse.class.getSimpleName();

    private int mResult;

    public ReconnectResponse(int responseCode, byte[] responsePayload) {
        super(responseCode, responsePayload);

        // The result is read from the first two payload bytes as a signed int only when the code
        // is 0 and a payload exists. A nonzero code, a null payload or any decoding exception
        // leaves -1, which a payload that decodes to -1 also yields.
        if ((responseCode == 0) && (responsePayload != null)) {
            try {
                mResult = BitConverter.twoBytesToSignedInt(responsePayload, 0);
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, "ReconnectResponse(): exception: ", ex);
                mResult = -1;
            }
        } else {
            Logger.get().e(LOG_TAG, "ReconnectResponse(): responseCode indicates error: " + responseCode);
            mResult = -1;
        }
    }

    public int getResult() {
        return mResult;
    }
}
