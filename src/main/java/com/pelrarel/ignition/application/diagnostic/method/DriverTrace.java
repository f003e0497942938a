/*
 * Handler for the DriverTrace module. Its three methods are static with empty bodies, so a
 * matching call runs and returns without sending a reply.
 */
package com.pelrarel.ignition.application.diagnostic.method;

import com.pelrarel.ignition.application.diagnostic.rpc.RPCRequest;

public class DriverTrace extends BaseMethod
{
	public DriverTrace(RPCRequest rpcRquest)
	{
		super(rpcRquest);
	}
	
	public static void startLogFootprint()
	{
		
	}
	
	public static void stopLogFootprint()
	{

	}
	
	public static void sendFootprint()
	{

	}
}
