package com.pelrarel.ignition.application.setting.worker;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;

import java.util.Locale;

public class CheckRt2 
{
	private static final String LOG_TAG = CheckRt2.class.getSimpleName();
	/**
	 * Seconds to wait before talking to the OBC, counted in one-second pauses.
	 */
	private static final int MAX_WAIT_TIME = 2;
	private final IObcManager mObcManager;
	
	public CheckRt2() 
	{
		mObcManager = Container.getInstance().resolve(IObcManager.class);
	}

	public boolean doOperation(IOnUpdateMessage updatemsg) 
	{
		//record the start time.
		PerformanceTimer stopWatch = new PerformanceTimer();			
		stopWatch.start();
		
		//default return message.
		boolean result = false;
		
		//talk to rt2 
		try
		{
			// The upgrade flag is set inside this call, and the finally block always clears it,
			// even when an exception is thrown.
			boolean allowed = preparedTalkToRt2(updatemsg);
			if(allowed)
			{
				//do an operation.
				result = talkToRt2(updatemsg);
			}
		}
		catch(Exception ex)
		{
			Logger.get().e(LOG_TAG, "doOperation(): EXCEPTION", ex);
		}
		finally
		{
			afterTalkToRt2(updatemsg);
		}
		
		String processorTiming = String.format(Locale.US, "doOperation(): Total processing time: %1$.6f seconds",stopWatch.getElapsedTimeAtThisPointFromStart());
		Logger.get().v(LOG_TAG, processorTiming);
		return result;
	}

	/**
	 * Prepare to talk to rt2. 
	 * @param updatemsg 
	 * @return execute statue.
	 */
	private boolean preparedTalkToRt2(IOnUpdateMessage updatemsg)
	{
		//mark the OBC upgrade as in progress.
		IgnitionGlobals.setInObcUpgrade(true);

		//wait before talking to the device.
		int count = 0;
		// Waits a fixed 2 seconds; the method always returns true.
		while(count < MAX_WAIT_TIME)
		{
			//count up.
			count++;
			GenUtils.pause(1000L);
		}			

		return true;
	}
	/**
	 * After talk to rt2.
	 */
	private void afterTalkToRt2(IOnUpdateMessage updatemsg)
	{
		//clear the OBC upgrade flag.
		IgnitionGlobals.setInObcUpgrade(false);
	}

	/**
	 * Talk to rt2.
	 * @return true if the device information was retrieved.
	 */
	private boolean talkToRt2(IOnUpdateMessage updatemsg)
	{		
		// Forcing OBC Manager to disconnect existing device and allow next API call to re-connect
		IObc obc = mObcManager.get();
		// Dropping the current connection makes the next OBC call connect again; the 3-second
		// pause gives that reconnect time.
		if(obc!=null) {
			obc.disconnect();
		}
		
		GenUtils.pause(3000L);
		
		boolean rt2Response = false;
		try 
		{
			//check rt2 device
			String[] deviceInformation = checkRt2DeviceInfo();
			// Counts as success only when the device returns more than two fields.
			rt2Response = (deviceInformation != null) && (deviceInformation.length > 2);
		} 
		catch (Exception e) 
		{
			Logger.get().e(LOG_TAG, "talkToRt2(): Exception", e);
		}	
		
		return rt2Response;
	}
	
	/**
	 * Check the information of the rt2 device.
	 * @return
	 */
	private String[] checkRt2DeviceInfo()
	{
		String[] deviceInformation = null;

		IObc obc = mObcManager.get();
		if(obc!= null) {
			deviceInformation = obc.retrieveRT2DeviceInfo();
		}

		return deviceInformation;
	}
}
