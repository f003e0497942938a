/*
 * Response with no body: it reads nothing from the stream and returns null both as bytes and as
 * text.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class SubmitCertifyRepairReportResponse extends HttpResponse {
    @Override
    protected byte[] bodyToBytes() {
        return null;
    }

    @Override
    protected String bodyToString() {
        return null;
    }

    @Override
    protected void readBodyContent(ITransactionStream iTransactionStream) {
    }
}
