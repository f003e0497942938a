/*
 * Error code 2: no declared method of the handler matched the requested name and parameter count,
 * or reflection failed while invoking it. The message names the requested method.
 */
package com.pelrarel.ignition.application.diagnostic.exception;

public class RPCMethodNotFoundException extends RPCBaseException
{
	private static final long serialVersionUID = 8216058632951819970L;
	
	private String mMethodName;
	
	public RPCMethodNotFoundException(String rpcMethodCalled, String methodName)
	{
		super(rpcMethodCalled);
		mMethodName = methodName;
	}
	
	@Override
	public String getErrorMessage()
	{
		return String.format("Method Not Found for %1$s", mMethodName);
	}

	@Override
	public int getErrorCode()
	{
		return 2;
	}
}
