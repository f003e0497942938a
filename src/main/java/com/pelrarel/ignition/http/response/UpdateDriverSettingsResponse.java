/*
 * Response with no body, where only the status matters: isSuccess is true exactly when the status
 * is STATUS_OK, and the body reads nothing, gives null bytes and an empty string.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class UpdateDriverSettingsResponse extends HttpResponse {

    public UpdateDriverSettingsResponse()
    {
        super();
    }

    public boolean isSuccess()
    {
        return getResponseStatus() == STATUS_OK;
    }

    @Override
    protected String bodyToString()
    {
        return "";
    }

    @Override
    protected byte[] bodyToBytes() {
        return null;
    }

    @Override
    protected void readBodyContent(ITransactionStream iTransactionStream) {
    }

}
