/*
 * Holds the outcome of one HTTP exchange: the request URL and body sent, a connection flag, HTTP
 * status, error code and message, and the response as text and raw bytes. String getters pass
 * values through StringUtils.notNullStr. copyFrom moves another instance's state into this one.
 */
package com.pelrarel.ignition.lib.http;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

public class HttpNetResults
{

	private String mSentMessage = "";
	private String mSentBody = "";
	private boolean mConnected = false;
	private int mHttpStatus = 0;
	private int mErrorCode = 0;
	private String mErrorMessage = "";
	private String mContent = "";
	private byte[] mResponseBytes = new byte[0];

	public HttpNetResults()
	{
	}

	public void copyFrom(HttpNetResults other)
	{
		try
		{
			// A null source leaves this instance unchanged. mSentBody is not among the fields
			// copied here. mResponseBytes is assigned by reference, so both instances then share
			// one array.
			if (other != null)
			{
				mSentMessage = other.mSentMessage;
				mConnected = other.mConnected;
				mHttpStatus = other.mHttpStatus;
				mErrorCode = other.mErrorCode;
				mErrorMessage = other.mErrorMessage;
				mContent = other.mContent;
				mResponseBytes = other.mResponseBytes;
			}
		}
		catch (Exception ex)
		{
			SysLog.warn(268439553, "HttpNetResults", "HttpNetResults.copyFrom mErrorMessage: " + mErrorMessage, ex);
		}
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public void setConnected(boolean connected)
	{
		mConnected = connected;
	}

	public String getSentMessage()
	{
		return StringUtils.notNullStr(mSentMessage);
	}

	/**
	 * Stored in mSentMessage, which getSentMessage returns.
	 */
	public void setRequestURL(String request)
	{
		mSentMessage = request;
	}

	public String getContent()
	{
		return StringUtils.notNullStr(mContent);
	}

	public void setContent(String content)
	{
		mContent = content;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public void setErrorCode(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public int getHttpStatus()
	{
		return mHttpStatus;
	}

	public void setHttpStatus(int status) { mHttpStatus = status; }

	public String getErrorMessage()
	{
		return StringUtils.notNullStr(mErrorMessage);
	}

	/**
	 * Normalised through notNullStr on write as well as on read.
	 */
	public void setErrorMessage(String errorMessage) { mErrorMessage = StringUtils.notNullStr(errorMessage);}

	public byte[] getResponseBytes()
	{
		return mResponseBytes;
	}

	public void setResponseBytes(byte[] responseBytes)
	{
		mResponseBytes = responseBytes;
	}


	public String getSentBody()
	{
		// Unlike the other string getters, returns the field as stored, without notNullStr.
		return mSentBody;
	}

	public void setSentBody(String sentBody)
	{
		mSentBody = sentBody;
	}
}
