/*
 * Reports an email request's outcome from the response status alone; the body is never read and
 * serializes to an empty string and null bytes.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;

public class DriverLogEmailResponse extends HttpResponse
{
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
    protected byte[] bodyToBytes()
    {
        return null;
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        // success or failed
    }
}
