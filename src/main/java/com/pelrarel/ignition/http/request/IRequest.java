/*
 * Contract for requests that send either into a caller-supplied response or asynchronously.
 */
package com.pelrarel.ignition.http.request;

import com.pelrarel.ignition.http.response.HttpResponse;

public interface IRequest
{
    boolean send(HttpResponse aHttpResponse);

    void sendAsync();
}
