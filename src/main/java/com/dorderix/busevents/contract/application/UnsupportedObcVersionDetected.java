package com.dorderix.busevents.contract.application;

/**
 * An event sent by abstract OBC layer provider to the application layer provider if an unsupported OBC version is detected.
 * If this event occurs, the application provider should know what to do with it.
 */
public class UnsupportedObcVersionDetected
{
    /**
     * The constructor.
     */
    public UnsupportedObcVersionDetected()
    {
    }
}
