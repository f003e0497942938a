package com.pelrarel.ignition.http;

/**
 * Http response status code.
 *
 */
public class HttpResponseStatus
{
    /* Network errors*/
    public static final int NET_SUCCESS = 0;		//Success
    /**
     * Status codes used for network results; 0 means success and every other value is a distinct
     * kind of failure.
     */
    public static final int NET_FAILED = 1;			//generic http error
    public static final int NET_BAD_URL = 2;		//URL which Http client tried to call out is not properly formatted or has a bad scheme
    public static final int NET_BAD_MESSAGE = 3;	//Message received from server is not properly formatted
    public static final int NET_WEAK_SIGNAL = 4;	//Weak signal detected
    public static final int NET_NET_OFF = 5;		//No network connection, or airplane mode
    public static final int NET_EXCEPTION = 6;	    //a general exception error
    public static final int NET_IO_EXCEPTION = 7;	//an IOexception during an HTTP call
}
