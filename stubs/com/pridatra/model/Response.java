package com.pridatra.model;

/**
 * Stand-in for the Drive SDK's HTTP response (com.pridatra, an outside SDK that is not available):
 * status code and body.
 */
public class Response {
    public int status;
    public String body;

    public Response(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
