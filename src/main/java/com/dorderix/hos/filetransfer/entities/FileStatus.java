/*
 * Holds the status of one file in a file transfer, read from JSON by Gson. It has no setters, so
 * each private field is filled by reflection from the key named in its SerializedName annotation.
 */
package com.dorderix.hos.filetransfer.entities;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class FileStatus
{
	/**
	 * Left null when the JSON has no transactionStatus key.
	 */
	@SerializedName("transactionStatus")
	private TransactionStatusType mTransactionStatus;
	
	@SerializedName("fileName")
	private String mFileName;
	
	@SerializedName("driverId")
	private String mDriverId;
	
	@SerializedName("companyId")
	private String mCompanyId;
	
	@SerializedName("guid")
	private UUID mFileTransferRequestUuid;
	
	public TransactionStatusType getTransactionStatus()
	{
		return mTransactionStatus;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public String getDriverId()
	{
		return mDriverId;
	}
	
	public String getCompanyId()
	{
		return mCompanyId;
	}

	public UUID getFileTransferRequestUuid()
	{
		return mFileTransferRequestUuid;
	}
}
