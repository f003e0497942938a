package com.pridatra;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Drive SDK's exception (com.pridatra, an outside SDK that is not available),
 * built from the engine's "exception" event: its exceptionType, message and errorCode fields.
 */
public class DriveException extends Exception {
    private final String exceptionType;
    private final int errorCode;

    public DriveException(String eventJson) {
        super(field(eventJson, "message"));
        exceptionType = field(eventJson, "exceptionType");
        int code;
        try {
            code = Integer.parseInt(field(eventJson, "errorCode"));
        } catch (NumberFormatException e) {
            code = 0;
        }
        errorCode = code;
    }

    private static String field(String eventJson, String name) {
        try {
            return new JSONObject(eventJson).optString(name, "");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
