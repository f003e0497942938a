package com.dorderix.obc.command.response;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.IntermediateLogObcEntry;

/**
 * An {@link ObcResponse} that represents the IntermediateLog response data
 * of an Onboard Control device.
 *
 */
public class IntermediateLogResponse extends ObcResponse
{
	private static final String LOG_TAG = IntermediateLogResponse.class.getSimpleName();
	
	private IntermediateLogObcEntry mIntermediateLogObcEntry;
	
	/**
	 * Creates a new instance of IntermediateLogResponse with the supplied parameters.
	 */
	public IntermediateLogResponse(int responseCode, byte[] responseData)
	{
		super(responseCode, responseData);
		
		try
		{
			// If parsing throws, the entry stays null; the parse is mostly useful for the log line
			// below.
			mIntermediateLogObcEntry = new IntermediateLogObcEntry(responseData);
			
			Logger.get().i(LOG_TAG, "OBC IntermediateLogResponse: " + mIntermediateLogObcEntry.toString());
		}
		catch(ObcEntryLengthException oele)
		{
			Logger.get().e(LOG_TAG, "IntermediateLogResponse(): Exception: ", oele);
		}
	}
	
}
