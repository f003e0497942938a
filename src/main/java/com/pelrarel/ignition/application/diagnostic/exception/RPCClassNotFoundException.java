/*
 * Error code 1: the request's module could not be turned into a handler instance. The message
 * names that module, for example "Class Not Found for Configuration".
 */
package com.pelrarel.ignition.application.diagnostic.exception;

public class RPCClassNotFoundException extends RPCBaseException
{
	private static final long serialVersionUID = 2913523790440942911L;
	
	private String mClassName;
	
	public RPCClassNotFoundException(String rpcMethodCalled, String className)
	{
		super(rpcMethodCalled);
		mClassName = className;
	}
	
	@Override
	public String getErrorMessage()
	{
		return String.format("Class Not Found for %1$s", mClassName);
	}

	@Override
	public int getErrorCode()
	{
		return 1;
	}

}
