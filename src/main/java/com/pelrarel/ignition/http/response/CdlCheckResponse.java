/*
 * Carries only a status code for a CDL check: no body is read or written, and the string form is
 * just the code.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class CdlCheckResponse extends HttpResponse{
    @Override
    protected String bodyToString() {
        return "Response code: " + this.getResponseStatus();
    }

    @Override
    protected byte[] bodyToBytes() {
        return null;
    }

    @Override
    protected void readBodyContent(ITransactionStream stream) {}

}
