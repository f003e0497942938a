package com.dorderix.hos.filetransfer.entities;

/**
 * FDS file transfer transaction status type.
 */
public enum TransactionStatusType
{
	/**
	 * This status has different meaning for Submit/Query requests:  
	 * Submit: Set if the file transfer request was submitted successfully.
	 * Query: Set if all files submitted in the file transfer were successfully processed.
	 */
	SUCCESS,
	
	/**
	 * This status has different meaning for Submit/Query requests:
	 * Submit: Set if an error occurred during the transfer request.
	 * Query: Set if one or more files submitted as part of the file transfer failed to process.
	 */
	FAILURE,
	
	/**
	 * This status has different meaning for Submit/Query requests:
	 * Submit: File transfer request submitted successfully, pending protocol parse status response.
	 * Query: One or more files submitted as part of the request are still processing.
	 */
	PENDING
}
