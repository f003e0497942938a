/*
 * Request body for getTokenAPI, serialized with the method and id field names as its keys.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

public class TokenBody {
    String method;
    String id;

    public TokenBody(String method, String id) {
        this.method = method;
        this.id = id;
    }
}
