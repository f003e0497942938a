/*
 * RPC handler that switches the date-time utility's monotonic clock on or off and replies with the
 * new state.
 */
package com.pelrarel.ignition.application.diagnostic.method;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.diagnostic.FormRPCManager;
import com.pelrarel.ignition.application.diagnostic.exception.RPCParameterNotCorrectException;
import com.pelrarel.ignition.application.diagnostic.rpc.RPCRequest;
import com.pelrarel.ignition.application.diagnostic.rpc.RPCResponse;

import java.util.Locale;

public class Configuration extends BaseMethod
{
	public Configuration(RPCRequest rpcRquest)
	{
		super(rpcRquest);
	}
	
	public void setUseMonotonicClock(String useMonotonicClock) throws RPCParameterNotCorrectException
	{
		try
		{
			// Null or empty input jumps to the catch and is reported as a parameter error.
			if (StringUtils.isEmpty(useMonotonicClock))
			{
				throw new Exception();
			}
			
			// The match ignores case, so "TRUE" and "True" are accepted too; any other word, such
			// as "yes", is rejected.
			useMonotonicClock = useMonotonicClock.toLowerCase(Locale.ENGLISH);
			boolean useMCImmeditely = true;
			if (Boolean.TRUE.toString().equals(useMonotonicClock))
			{
				useMCImmeditely = true;
			}
			else if (Boolean.FALSE.toString().equals(useMonotonicClock))
			{
				useMCImmeditely = false;
			}
			else
			{
				throw new Exception();
			}
			
			DTDateTime.setUseMonotonicClock(useMCImmeditely, false);
			String message = "Monotonic time is now " + (useMCImmeditely ? "ON" : "off");
			// Reply code 0 with the status text, linked to the original call message's id.
			RPCResponse rpcResponse = new RPCResponse(mRPCRequest.getRawRPCCallFormMessage().getMessageId(), mRPCRequest.getDriverId(), mRPCRequest.getRpcMethodCalled(), 0, message);
			FormRPCManager.getInstance().replyFormRPC(rpcResponse);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Also catches failures inside replyFormRPC. The exception reaches FormRPCManager
			// wrapped in InvocationTargetException and is unwrapped there, so the reply carries
			// code 3 and the lower-cased value.
			throw new RPCParameterNotCorrectException(mRPCRequest.getRpcMethodCalled(), "Parameter1", useMonotonicClock);
		}
	}
}
