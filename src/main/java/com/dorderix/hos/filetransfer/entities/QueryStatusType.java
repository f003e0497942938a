package com.dorderix.hos.filetransfer.entities;

/**
 * FDS file transfer query status type.
 */
public enum QueryStatusType
{
	/**
	 * Set if query succeeded, returned TransferStatus in response body.
	 */
	SUCCESS,

	/**
	 * Set if an error occurred during submit or query.
	 */
	ERROR
}
