/*
 * Integer status codes for network operations, with 0 meaning success and 1 to 7 naming specific
 * failures.
 */
package com.pelrarel.ignition.lib.http;

public class HttpNetErrors
{
	public static final int NET_SUCCESS = 0;
	public static final int NET_FAILED = 1;
	public static final int NET_BAD_URL = 2;
	public static final int NET_BAD_MESSAGE = 3;
	public static final int NET_WEAK_SIGNAL = 4;
	public static final int NET_NET_OFF = 5;
	public static final int NET_EXCEPTION = 6;
	public static final int NET_IO_EXCEPTION = 7;

	public HttpNetErrors()
	{
	}
}
