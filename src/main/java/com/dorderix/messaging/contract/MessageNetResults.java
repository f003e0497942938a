/*
 * Mutable holder that send and sync calls fill in with network reachability and response status.
 */
package com.dorderix.messaging.contract;

public class MessageNetResults
{
	private boolean mIsNetAvailable = false;
	/**
	 * Stays -1 until setResponseStatus is called.
	 */
	private int mResponseStatus = -1;

	public boolean isNetAvailable()
	{
		return mIsNetAvailable;
	}

	public void setIsNetAvailable(boolean mIsNetAvailable)
	{
		this.mIsNetAvailable = mIsNetAvailable;
	}

	public int getResponseStatus()
	{
		return mResponseStatus;
	}

	public void setResponseStatus(int mResponseStatus)
	{
		this.mResponseStatus = mResponseStatus;
	}
}
