package com.dorderix.obc.command.response;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.InfoObcEntry;

import java.util.List;

/**
 * An {@link ObcResponse} that represents the device Info response data
 * of an Onboard Control device.
 *
 */

public class InfoResponse extends ObcResponse
{
	private static final String LOG_TAG = InfoResponse.class.getSimpleName();
	
	private InfoObcEntry mInfoObcEntry;
	
	/**
	 * Creates a new instance of InfoResponse with the supplied parameters.
	 */
	public InfoResponse(int responseCode, byte[] responseData)
	{
		super(responseCode, responseData);
		
		try
		{
			// If parsing throws, mInfoObcEntry stays null, so getInfo() can return null.
			mInfoObcEntry = new InfoObcEntry(responseData);
			
			// Logs each diagnostic line from the parsed entry one by one.
			List<String> asDiagStrings = mInfoObcEntry.ToDiagStrings();
			for(int i=0; i<asDiagStrings.size(); i++)
			{
				Logger.get().z(LOG_TAG, "OBC Info: " + asDiagStrings.get(i));
			}
		}
		catch(ObcEntryLengthException oele)
		{
			Logger.get().e(LOG_TAG, "InfoResponse(): Exception: ", oele);
		}
	}

	/**
	 * Returns the device Info data as a {@link com.dorderix.obc.contract.entry.InfoObcEntry}.
	 * @return Info ObcEntry.
	 */
	public InfoObcEntry getInfo()
	{
		return mInfoObcEntry;
	}
}
