/*
 * Reads the protocol level offered in a negotiation reply from the first two payload bytes as a
 * signed value. It uses -1 whenever the reply reports an error, has no payload or fails to decode.
 */
package com.dorderix.obc.command.response;

import com.dorderix.container.Logger;
import com.dorderix.utility.BitConverter;

public class SecureProtocolNegotiationResponse extends ObcResponse {
    private static final String LOG_TAG = SecureProtocolNegotiationResponse.class.getSimpleName();

    private int mSupportedProtocolLevel;

    public SecureProtocolNegotiationResponse(int responseCode, byte[] responsePayload) {
        super(responseCode, responsePayload);

        // Both conditions must hold before decoding. Otherwise the else branch logs the code and
        // stores -1, even when the code is 0 and only the payload is null, so the logged message
        // can show code 0.
        if ((responseCode == 0) && (responsePayload != null)) {
            try {
                // Any exception from decoding, for example a payload shorter than two bytes, is
                // caught here so construction never fails.
                mSupportedProtocolLevel = BitConverter.twoBytesToSignedInt(responsePayload, 0);
            } catch (Exception ex) {
                Logger.get().e(LOG_TAG, "SecureProtocolNegotiationResponse(): exception:", ex);
                mSupportedProtocolLevel = -1;
            }
        } else {
            Logger.get().e(LOG_TAG, "SecureProtocolNegotiationResponse(): responseCode indicates error: " + responseCode);
            mSupportedProtocolLevel = -1;
        }
    }

    public int getSupportedProtocolLevel() {
        return mSupportedProtocolLevel;
    }
}
