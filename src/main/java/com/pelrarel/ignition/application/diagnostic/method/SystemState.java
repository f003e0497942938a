/*
 * RPC handler whose getFingerprint call records a fingerprint driver-log entry for the requesting
 * driver at the current time. It returns that entry's text as the reply result.
 */
package com.pelrarel.ignition.application.diagnostic.method;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IFingerprintDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.diagnostic.FormRPCManager;
import com.pelrarel.ignition.application.diagnostic.rpc.RPCRequest;
import com.pelrarel.ignition.application.diagnostic.rpc.RPCResponse;

public class SystemState extends BaseMethod
{
	private final IDriverLogEntryFactory mDriverLogEntryFactory;

	public SystemState(RPCRequest rpcRquest)
	{
		super(rpcRquest);
        // Resolved once per instance; because the dispatcher builds a new instance for each
        // request, the lookup runs on every call to this module.
        mDriverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
	}
	
	public void getFingerprint()
	{
        IFingerprintDriverLogEntry fingerprintDriverLogEntry = mDriverLogEntryFactory.createFingerprintDriverLogEntry(DTDateTime.now(), mRPCRequest.getDriverId());
        // Reply code 0, with the entry's toString text as the result field.
        RPCResponse rpcResponse = new RPCResponse(mRPCRequest.getRawRPCCallFormMessage().getMessageId(), mRPCRequest.getDriverId(), mRPCRequest.getRpcMethodCalled(), 0, fingerprintDriverLogEntry.toString());
  	  	FormRPCManager.getInstance().replyFormRPC(rpcResponse);
	}
}
