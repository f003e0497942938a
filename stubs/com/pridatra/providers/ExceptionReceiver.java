package com.pridatra.providers;

import com.pridatra.DriveException;
import com.pridatra.internal.Log;

/**
 * Stand-in for the Drive SDK's exception receiver (com.pridatra, an outside SDK that is not
 * available): receives the exceptions the engine raises; by default they are logged.
 */
public class ExceptionReceiver {
    public void receiveException(DriveException exception) {
        Log.warn("ExceptionReceiver", exception.getExceptionType() + ": " + exception.getMessage());
    }
}
