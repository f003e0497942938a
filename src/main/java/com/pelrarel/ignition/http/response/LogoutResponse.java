/*
 * Response with no body: only the status matters, and isSuccess reports whether it is 0.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class LogoutResponse extends HttpResponse {

    @Override
    public String bodyToString() {
        return "";
    }

    @Override
    protected void readBodyContent(ITransactionStream pTransactionStream) {
        // Do nothing.
    }

    @Override
    public byte[] bodyToBytes() {
        return null;
    }

    public boolean isSuccess() {
        // False for the initial -1 too, so a response that was never parsed counts as a failure.
        return getResponseStatus() == HttpResponse.STATUS_OK;
    }
}
