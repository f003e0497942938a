package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.command.response.IObcDownloadFileResponse;

/**
 * This response is generated when the ELD Application sends a UDP_DownloadFile
 * command to the device.
 * 
 */
public class ObcDownloadFileResponse implements IObcDownloadFileResponse
{
	private final int mResponseCode;
	
	private final byte[] mFilePayload;
	
	/**
	 * Creates a new instance of {@link ObcDownloadFileResponse}.
	 * 
	 * @param responseCode The response code provided by the device.
	 * @param filePayload The file data.
	 */
	public ObcDownloadFileResponse(int responseCode, byte[] filePayload)
	{
		mResponseCode = responseCode;
		// The array is stored as given, not copied, so the caller and this object share the same
		// bytes.
		mFilePayload = filePayload;
	}
	
	/* (non-Javadoc)
	 * @see com.dorderix.obc.contract.command.response.IObcDownloadFileResponse#getFilePayload()
	 */
	@Override
	public byte[] getFilePayload()
	{
		return mFilePayload;
	}

	/* (non-Javadoc)
	 * @see com.dorderix.obc.contract.command.response.IObcDownloadFileResponse#getResponseCode()
	 */
	@Override
	public int getResponseCode() 
	{
		return mResponseCode;
	}

}
