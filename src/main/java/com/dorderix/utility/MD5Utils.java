package com.dorderix.utility;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class MD5Utils
{
	/** Class name used for logging */
	private static final String LOG_TAG = "MD5Utils";

	/**
     * Message digest object used to generate MD5 checksums
     */
    private static MessageDigest mMessageDigest;
    
    static
    {
        try
        {
            mMessageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(LOG_TAG, "NoSuchAlgorithmException", e);
        }
    }


    /**
    * Takes a file and generates a MD5 Checksum for the file
    * 
    * @param pmMd5File - the file to generate MD5 Checksum for
    * @return MD5 Checksum or "" in case of an Exception
    */
	public static synchronized String genMD5String(File pmMd5File, Context pmContext)
	{
		String lmOutputString = "";
		InputStream lmFileIs = null;
		BufferedInputStream lmBufferedFileIs = null;
		
		try 
		{
            if (PermissionUtils.isAndroidQOrGreater()) {
                StorageAccess lmStorageAccess = new StorageAccess(pmContext);
                if (lmStorageAccess.hasStorageAccessPermission()) {
                    ParcelFileDescriptor lmFileDescriptor = lmStorageAccess.getReadFileDescriptor(pmMd5File.getParent() ,pmMd5File.getName(), false);
                    lmFileIs = new FileInputStream(lmFileDescriptor.getFileDescriptor());
                }else{
                    // Without storage permission the stream stays null and the BufferedInputStream
                    // read throws, so the method returns an empty string.
                    lmFileIs = null;
                }
            } else {
                lmFileIs = new FileInputStream(pmMd5File);
            }
            lmBufferedFileIs = new BufferedInputStream(lmFileIs);

            byte[] lmBlockData = new byte[1024];
		    int lmNumBlocks;
			// read returns -1 at end of stream; stopping on 0 as well is safe because a non-empty
			// buffer read only returns 0 at no data.
			while ((lmNumBlocks = lmBufferedFileIs.read(lmBlockData)) > 0)
			{
                mMessageDigest.update(lmBlockData, 0, lmNumBlocks);
			}
			// digest also resets the shared object for the next caller; an exception before this
			// point leaves partial input in it, which the next hash would include.
			byte[] lmMd5Checksum =  mMessageDigest.digest();
			lmOutputString = StringUtils.bytes2HexString(lmMd5Checksum, null);
		}
		catch (Exception lmE)
		{
			Log.e(LOG_TAG, "genMD5String(): Exception", lmE);
			
			return "";
		}
		finally
		{
		    if (lmFileIs != null)
		    {
		        try
		        {
		            lmFileIs.close();
		        }
		        catch (IOException e)
		        {
		            Log.e(LOG_TAG, "genMD5String(): close file input stream failed", e);
		        }
		    }
			
			if (lmBufferedFileIs != null)
			{
				try 
				{
					lmBufferedFileIs.close();
				} catch (IOException lmE) 
				{
					Log.e(LOG_TAG, "genMD5String(): close buffered input stream failed.", lmE);
				}
			}
		}
		
		return lmOutputString;
	}


	/**
	 * Generates the MD5 checksum of an array of bytes as a hexadecimal string.
	 * If pmBytes is not null and non-empty, this method adds pmBytes to the
     * MessageDigest of this MD5Utils and returns the digest with every
     * byte expressed as two hexadecimal digits.
	 *
	 * @param pmBytes    - variable length array of bytes
	 * @return hexadecimal string
	 * 		   empty string if the byte parameter is empty or null
	 */
    public static synchronized String genMD5String(byte[] pmBytes)
    {
	    String lmOutputString = "";
        if (pmBytes != null && pmBytes.length > 0) {
	        mMessageDigest.update(pmBytes, 0, pmBytes.length);
	        lmOutputString = StringUtils.bytes2HexString(mMessageDigest.digest(), null);
        }
        return lmOutputString;
    }


	/**
	 * Performs a checksum of file pmMd5File and compares it to given
	 * checksum.
	 * 
	 * @param pmChecksum : MD5 Checksum to compare file against
	 * @return true : checksums match, false: do not match
	 */
	public static boolean checkSum(String pmChecksum, File pmMd5File, Context pmContext)
	{
		String lmMd5Checksum = genMD5String(pmMd5File, pmContext);
		
		// The comparison ignores case because hex output may be upper or lower case. An empty
		// result from a failed read only matches an empty expected checksum.
		return lmMd5Checksum.equalsIgnoreCase(pmChecksum);
	}
	
	
	/**
	 * Performs a checksum of file represented by pmFilePath and compares it to given
	 * checksum.
	 *
	 * @param pmChecksum : MD5 Checksum to compare file against
     * @param pmFilePath : file to generate checksums for
	 * @return true : checksums match, false: do not match
     */
	public static synchronized boolean checkSum(String pmChecksum, String pmFilePath, Context pmContext)
	{
		File lmMd5File = new File(pmFilePath);

		String lmMd5Checksum = genMD5String(lmMd5File, pmContext);
		
		return lmMd5Checksum.equalsIgnoreCase(pmChecksum);
	}


	/**
	 * Compute the MD5 hash of a file, which is essentially a sequence of bytes.
	 * Accepts file as a list of strings representing each line.
	 * This is especially useful when comparing files from different platforms,
	 * where one may use \r\n as line separator and one may use \n as line
	 * separator, and where they might otherwise differ if we computed checksum
	 * from the actual bytes on disk.
	 *
	 * @param pmFile The file as a list of strings.
	 * @return The MD5 hash value as a string of hexadecimal digits.
	 */
	public static synchronized String computeFileMd5Hash(List<String> pmFile)
	{
		String lmHashStr = "";

		try
		{
			// Lines are hashed without any separator, so the hash is independent of line endings
			// but ["ab","c"] and ["a","bc"] give the same value.
			for(String lmLine : pmFile)
			{
				mMessageDigest.update(lmLine.getBytes("UTF-8"));
			}
			byte[] lmHashBytes = mMessageDigest.digest();

			for (byte eachByte : lmHashBytes) {
				// Each byte becomes two upper-case hex digits, so the result has 32 characters.
				lmHashStr += String.format(Locale.US, "%1$02X", eachByte);
			}
		}
		catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "computeFileMd5Hash(): UnsupportedEncodingException", e);
		}
		
		return lmHashStr;
	}
}
