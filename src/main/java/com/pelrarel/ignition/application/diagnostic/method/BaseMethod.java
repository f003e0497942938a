/*
 * Parent of every RPC handler; the dispatcher builds each one through a constructor taking the
 * RPCRequest, which is kept for the reply.
 */
package com.pelrarel.ignition.application.diagnostic.method;

import com.pelrarel.ignition.application.diagnostic.rpc.RPCRequest;

public class BaseMethod
{
	public RPCRequest mRPCRequest;
	
	public BaseMethod(RPCRequest rpcRquest)
	{
		mRPCRequest = rpcRquest;
	}
}
