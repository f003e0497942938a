/*
 * Outcome of a file transfer status query, read by Gson: the "status" key is matched to a
 * QueryStatusType constant by name, and "reason" is kept as given.
 */
package com.dorderix.hos.filetransfer.entities;

import com.google.gson.annotations.SerializedName;

public class QueryStatus
{
	@SerializedName("status")
	private QueryStatusType mStatus;

	@SerializedName("reason")
	private String mReason;
	
	public String getReason()
	{
		return mReason;
	}

	public void setReason(String reason)
	{
		this.mReason = reason;
	}

	public QueryStatusType getStatus()
	{
		return mStatus;
	}

	public void setStatus(QueryStatusType status)
	{
		this.mStatus = status;
	}
}
