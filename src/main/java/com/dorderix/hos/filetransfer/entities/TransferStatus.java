/*
 * Top-level response of a file transfer query, read by Gson, pairing the query outcome with an
 * array of per-file statuses.
 */
package com.dorderix.hos.filetransfer.entities;

import com.google.gson.annotations.SerializedName;

public class TransferStatus
{
	@SerializedName("queryStatus")
	private QueryStatus mQueryStatus;
	
	/**
	 * Null rather than empty when the JSON has no fileStatuses key.
	 */
	@SerializedName("fileStatuses")
	private FileStatus[] mFileStatuses;
	
	public FileStatus[] getFileStatuses()
	{
		return mFileStatuses;
	}

	public void setFileStatuses(FileStatus[] fileStatuses)
	{
		this.mFileStatuses = fileStatuses;
	}

	public QueryStatus getQueryStatus()
	{
		return mQueryStatus;
	}

	public void setQueryStatus(QueryStatus queryStatus)
	{
		this.mQueryStatus = queryStatus;
	}
}
