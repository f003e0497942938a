/*
 * Base for the RPC failures. It holds the name of the called RPC method, and each subclass
 * supplies a numeric error code and a message, which FormRPCManager copies into the error reply.
 */
package com.pelrarel.ignition.application.diagnostic.exception;

public abstract class RPCBaseException extends Exception
{
	private String mRpcMethodCalled;

	public RPCBaseException(String rpcMethodCalled)
	{
		mRpcMethodCalled = rpcMethodCalled;
	}
	
	protected void setRpcMethodCalled(String rpcMethodCalled)
	{
		mRpcMethodCalled = rpcMethodCalled;
	}
	
	public String getRpcMethodCalled()
	{
		return mRpcMethodCalled;
	}
	
	public abstract int getErrorCode();
	
	public abstract String getErrorMessage();
	
	@Override
	public String toString()
	{
		return "RpcMethodCalled" + "="  + mRpcMethodCalled + "ErrorCode" + "=" + getErrorCode() + ";ErrorMessage" + "=" + getErrorMessage();
	}
}
