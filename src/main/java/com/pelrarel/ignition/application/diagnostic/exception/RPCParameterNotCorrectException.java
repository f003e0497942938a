/*
 * Error code 3: a handler rejected its argument or threw while running. The message names the
 * parameter field and its value, for example "Parameter Not Correct for Parameter1: maybe" when
 * Configuration gets "maybe".
 */
package com.pelrarel.ignition.application.diagnostic.exception;

public class RPCParameterNotCorrectException extends RPCBaseException
{
	private static final long serialVersionUID = 469959469607836950L;
	
	private String mParameterFiledName;
	private String mParameter;
	
	public RPCParameterNotCorrectException(String rpcMethodCalled, String parameterFiledName, String parameter)
	{
		super(rpcMethodCalled);
		mParameterFiledName = parameterFiledName;
		mParameter = parameter;
		
	}
	
	@Override
	public String getErrorMessage()
	{
		return String.format("Parameter Not Correct for %1$s: %2$s", mParameterFiledName, mParameter);
	}

	@Override
	public int getErrorCode()	    
	{
		return 3;
	}
}
