package com.dorderix.obc.contract.file;

/**
 * Shared contract for the RT2 and Relay uploaders; both extend it without adding members, so the
 * codes and methods here apply to each.
 */
public interface IRtBaseFileUploader
{
	// <editor-fold defaultstate="collapsed" desc="Global Variables and Constants">
	
	//
	// Global Variables and Constants (External)
	//
	
	final static String CONFIG_FILE = "XRSConstants";

	/**
	 * File Reception status codes.
	 */
	 public static final int RECV_READY = 0x0186A3;  // 100003
     /**
      * Success codes sit apart from the error range; errors run upward from 0x0F4240 (1000000),
      * one step per code.
      */
     public static final int RECV_FILE_COMPLETED = 0x0F42A3;  // 1000099
     public static final int RECV_FILE_ERROR_INVALID_HEADER = 0x0F4240;  // 1000000
     public static final int RECV_FILE_ERROR_INVALID_PATH_LENGTH = 0x0F4241;  // 1000001
     /**
      * The invalid path and invalid filename codes share the value 0x0F4242, so an acknowledgement
      * with this value cannot tell the two cases apart.
      */
     public static final int RECV_FILE_ERROR_INVALID_PATH = 0x0F4242;  // 1000002
     public static final int RECV_FILE_ERROR_INVALID_FILENAME = 0x0F4242;  // 1000002
     /**
      * From here the codes continue one above the previous, 0x0F4243 through 0x0F424B (1000003 to
      * 1000011).
      */
     public static final int RECV_FILE_ERROR_INADEQUATE_FREE_SPACE = 0x0F4243;  // 1000003
     public static final int RECV_FILE_ERROR_INADEQUATE_RAM = 0x0F4244;  // 1000004
     public static final int RECV_FILE_ERROR_OPENING_DEST_FILE = 0x0F4245;  // 1000005
     public static final int RECV_FILE_ERROR_READING_FILE_PACKET = 0x0F4246;  // 1000006
     public static final int RECV_FILE_ERROR_INVALID_CHECKSUM = 0x0F4247;  // 1000007
     public static final int RECV_FILE_ERROR_CANNOT_CHMOD = 0x0F4248;  // 1000008
     public static final int RECV_FILE_ERROR_CANNOT_DELETE_FILE = 0x0F4249;  // 1000009
     public static final int RECV_FILE_ERROR_DEST_FILE_IS_DIR = 0x0F424A;  // 1000010
     public static final int RECV_FILE_ERROR_RENAMING_DEST_FILE = 0x0F424B;  // 1000011
	
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="Public Methods">
	
	/**
	 * Uploads the specified file to an XRS Relay.
	 * 
	 * @param fileType The file type to upload.
	 * @param reserved Value written into the transmission header. 
	 * @param fileData The file data contents.
	 * @return true if the file was uploaded successfully, false otherwise.
	 */
	boolean uploadFile(final int fileType, final int reserved, final byte[] fileData);
	
	/**
	 * Waits for and reads the file upload acknowledgment.
	 * 
	 * @return An acknowledgement code.
	 */
	int readUploadAcknowledgement();
	
	// </editor-fold>
}
