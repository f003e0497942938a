package com.pelrarel.ignition.application.video.camera.blackvue;

/**
 * A custom class that extends Exception.
 */
public class BlackVueCameraException extends Exception
{
    /**
     * Constructor class that passes a message to the base exception.
     *
     * @param message is a string that describes the error experienced by the BlackVue class.
     */
    BlackVueCameraException(String message)
    {
        // Package-private, so only classes in this package can create it.
        super(message);
    }
}
